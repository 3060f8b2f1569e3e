/*
 * Shows a print job's pages one at a time as images from a print server, caches each shown page in
 * a shared cache directory, and sends the job to print. All job state lives in the ResourceService
 * singleton: current job, page, page count, printer and cache directory. onCreate calls
 * executeJob, whose worker thread may upload the chosen file, then either reads the cached page
 * file or fetches preview bytes; both results are posted to MessageHandler, which draws them on
 * the UI thread. Horizontal flings move currentPage and reload through executeJobPreview. The
 * print menu item runs doPrint on a worker thread, which sends the job, polls for its outcome,
 * shows a dialog and resets the shared state with clearJob.
 */
package com.miteren.bsmobileprint;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.ImageView;
import android.widget.Toast;

import com.miteren.bsmobileprint.obj.Job;
import com.miteren.bsmobileprint.obj.Printer;
import com.miteren.bsmobileprint.service.HttpService;
import com.miteren.bsmobileprint.service.ResourceService;
import com.miteren.bsmobileprint.util.CommonUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Receives touches on the preview image as an OnTouchListener and passes them to a
 * GestureDetector, which calls back into the OnGestureListener methods below; only onFling does
 * real work.
 */
public class Preview extends AppCompatActivity implements OnTouchListener,
		OnGestureListener {
	private ActionBar actionBar;
	/**
	 * Created in onCreate with this activity as its listener; onTouch passes every touch on the
	 * preview image to it.
	 */
	private GestureDetector mGestureDetector = null;
	/**
	 * Worker threads post results here: arg1 0 carries raw page bytes and arg1 2 a cached file
	 * path; arg1 1, sent after a failed upload, matches no case.
	 */
	private Handler messageHandler;
	/**
	 * Each executeJob, executeJobPreview or print tap replaces this dialog. Worker threads read
	 * the field when they finish, so they cancel whichever dialog it holds at that moment.
	 */
	public ProgressDialog pBar;

	/**
	 * Resets the shared job state to the user's defaults stored under "MiterenMobilePrint", then
	 * removes the page cache. With no stored copy count, the default string "1" parses to 1; a
	 * stored value that is not a number makes parseInt throw.
	 */
	private void clearJob() {
		SharedPreferences sp = getSharedPreferences(
				"MiterenMobilePrint", Context.MODE_PRIVATE);
		ResourceService.getInstance().currentCopy = Integer.parseInt(sp.getString(
				"DEFAULT_COPY", "1"));
		ResourceService.getInstance().currentColor = sp.getString(
				"DEFAULT_COLOR", "");
		ResourceService.getInstance().currentPaperSize = sp.getString(
				"DEFAULT_PAPERSIZE", "");
		ResourceService.getInstance().currentCollate = sp.getString(
				"DEFAULT_COLLATE", "");
		ResourceService.getInstance().currentDuplex = sp.getString(
				"DEFAULT_DUPLEX", "");
		ResourceService.getInstance().currentJob = null;
		ResourceService.getInstance().currentJobIntent = null;
		ResourceService.getInstance().currentPage = 1;
		ResourceService.getInstance().totalPage = 1;
		ResourceService.getInstance().chooseIntent = null;
		ResourceService.getInstance().range = "";
		ResourceService.getInstance().previewtime = 0;
		ResourceService.getInstance().preview_print_code = "0";
		ResourceService.getInstance().absolutepath = null;
		// Files are deleted first because File.delete fails on a directory that still has entries;
		// only direct children are removed.
		if (ResourceService.getInstance().cache.exists()) {
			File[] files = ResourceService.getInstance().cache.listFiles();
			for (File f : files) {
				f.delete();
			}
			ResourceService.getInstance().cache.delete();
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.print_preview);
		// clearJob deletes this directory, so it is recreated here before MessageHandler saves
		// pages into it.
		if (!ResourceService.getInstance().cache.exists()) {
			ResourceService.getInstance().cache.mkdirs();
		}

		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.print_preview);

		mGestureDetector = new GestureDetector(this);
		ImageView preview = (ImageView) findViewById(R.id.commonPreview2);
		preview.setLongClickable(true);
		preview.setOnTouchListener(this);
		preview.setLongClickable(true);
		// The Handler is built on the UI thread here and binds to its looper, so handleMessage may
		// touch views even though messages come from worker threads.
		messageHandler = new MessageHandler();

		// Set to "1" while the preview is open; clearJob puts it back to "0".
		ResourceService.getInstance().preview_print_code = "1";
		executeJob();
	}

	/**
	 * The inflated previewmenu supplies the action_print item handled in onOptionsItemSelected.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.previewmenu,
				menu);
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.action_print:
			
			// Disabling the item blocks a second print request; it stays disabled until the menu
			// is rebuilt.
			item.setEnabled(false);
			pBar = new ProgressDialog(Preview.this);
			pBar.setMessage(getString(R.string.INF0009));
			pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pBar.setMax(100);
			pBar.show();
			pBar.setCancelable(false);
			
			// currentJob is set only by a successful doUpload. Without it there is nothing to
			// print, so the user returns to MainClient with request code 3, and onActivityResult
			// reloads the preview afterwards.
			if (ResourceService.getInstance().currentJob == null) {
				pBar.cancel();
				Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.dialogAlert))
						.setMessage(getString(R.string.INF0016))
						.setCancelable(false)
						.setPositiveButton(
								R.string.btnConfirm,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.dismiss();
										Intent intent = new Intent();
										intent.setClass(Preview.this,
												MainClient.class);
										intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										startActivityForResult(intent,
												3);
									}
								});
				builder.show();
			} else if (CommonUtil.isBlank(ResourceService.getInstance()
					.currentPrinter)) {
				// With no printer chosen, the user goes to PrinterOptions with request code 0;
				// coming back runs onActivityResult, which reloads the page.
				pBar.cancel();
				Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.dialogAlert))
						.setMessage(getString(R.string.INF0001))
						.setCancelable(false)
						.setPositiveButton(
								R.string.btnConfirm,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int id) {
										Intent selectIntent = new Intent();
										selectIntent.setClass(Preview.this,
												PrinterOptions.class);
										startActivityForResult(selectIntent,
												0);
										dialog.dismiss();
									}
								});
				builder.show();
			} else {
				// The print request waits on this thread, not on the UI thread.
				new Thread() {
					@Override
					public void run() {
						doPrint();
					}
				}.start();
				// The page cache is removed as soon as the print thread starts, not when it ends,
				// so any later preview misses the cached file and asks the server again.
				if (ResourceService.getInstance().cache.exists()) {
					File[] files = ResourceService.getInstance().cache.listFiles();
					for (File f : files) {
						f.delete();
					}
					ResourceService.getInstance().cache.delete();
				}
			}
			
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Shows a spinner and loads the current page on a worker thread. When previewtime is 1, the
	 * chosen file is uploaded first and the page is always fetched from the server; otherwise a
	 * cached "<page>.jpg" is used when present.
	 */
	private void executeJob() {
		
		pBar = new ProgressDialog(Preview.this);
		pBar.setMessage(getString(R.string.INF0009));
		pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pBar.show();
		pBar.setCancelable(false);
		Log.v("preview","111");
		
		new Thread() {
			@Override
			public void run() {
				if (ResourceService.getInstance().previewtime == 1) {
					// After a failed upload, the only messages the user sees are the dialogs
					// doUpload posted itself, because arg1 1 is not handled.
					if (!doUpload()) {
						pBar.cancel();
						Message message = Message.obtain();
						message.arg1 = 1;
						messageHandler.sendMessage(message);
					} else {
						try {
							// doPreview returns the page image bytes; drawPage posts them to the
							// handler, which decodes, shows and caches them.
							drawPage(HttpService.getInstance().doPreview(Preview.this,
									ResourceService.getInstance().getCurrentPrinter(),
									ResourceService.getInstance().currentJob,
									ResourceService.getInstance().currentPage, ResourceService.getInstance().currentNodeIP));
						} catch (Exception e) {
							Log.v("preview","222");
						}
						pBar.cancel();
					}
				} else {
					try {
						// The cache key is the page number alone: page 3 reads "3.jpg". On a hit,
						// the file path is sent with arg1 2 and no network request is made.
						File f = new File(ResourceService.getInstance().cache, 
								ResourceService.getInstance().currentPage + ".jpg");//没有打开过，需要从网上获取数据
						if (f.exists()) {
							String filePath = f.getAbsolutePath();
							Message message = Message.obtain();
							message.arg1 = 2;
							message.obj = filePath;
							messageHandler.sendMessage(message);
						} else {
							drawPage(HttpService.getInstance().doPreview(Preview.this,
									ResourceService.getInstance().getCurrentPrinter(),
									ResourceService.getInstance().currentJob,
									ResourceService.getInstance().currentPage, ResourceService.getInstance().currentNodeIP));
						}
					} catch (Exception e) {
						Log.v("preview","zhijieyulan");
					}
					pBar.cancel();
				}
			}
		}.start();
	}

	/**
	 * Same cache-or-fetch step as the non-upload branch of executeJob, with no upload; onFling
	 * calls it after changing currentPage.
	 */
	private void executeJobPreview() {
		
		pBar = new ProgressDialog(Preview.this);
		pBar.setMessage(getString(R.string.INF0009));
		pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pBar.show();
		pBar.setCancelable(false);
		Log.v("preview","333");
						
		new Thread() {
			@Override
			public void run() {
				try {
					File f = new File(ResourceService.getInstance().cache,
							ResourceService.getInstance().currentPage + ".jpg");
					if (f.exists()) {
						String filePath = f.getAbsolutePath();
						Message message = Message.obtain();
						message.arg1 = 2;
						message.obj = filePath;
						messageHandler.sendMessage(message);
					} else {
						drawPage(HttpService.getInstance().doPreview(Preview.this,
								ResourceService.getInstance().getCurrentPrinter(),
								ResourceService.getInstance().currentJob,
								ResourceService.getInstance().currentPage, ResourceService.getInstance().currentNodeIP));
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.v("preview","444");
				}
				pBar.cancel();
			}
		}.start();
	}
	
	/**
	 * Forwards preview bytes to the handler as arg1 0. For null bytes it only logs, so the
	 * previous image and title stay on screen even though currentPage may already have moved.
	 */
	private void drawPage(byte[] source) {
		try {
			if (source != null) {
				Message message = Message.obtain();
				message.arg1 = 0;
				message.obj = source;
				messageHandler.sendMessage(message);
				Log.v("preview", "555");
			}else{
				Log.v("preview", "error");
			}
			
			
			
		} catch(Exception e){
			
		}
		
		
	}

	/**
	 * Returning the detector's result lets a consumed ACTION_DOWN claim the gesture, so the move
	 * and up events that make a fling keep arriving.
	 */
	public boolean onTouch(View view, MotionEvent event) {
		return mGestureDetector.onTouchEvent(event);
	}

	/**
	 * Must return true: if ACTION_DOWN is not consumed, the view gets no later events and onFling
	 * never fires.
	 */
	public boolean onDown(MotionEvent e) {
		return true;
	}

	/**
	 * Uses horizontal movement and horizontal speed only. Start x 400, end x 100 gives a
	 * difference of 300; with velocityX -1200 the speed is 1200 > 500, so the next page loads if
	 * currentPage < totalPage. Any other fast fling with a difference below 50, including a small
	 * leftward one such as 30, goes back a page. A difference of exactly 50 does nothing.
	 */
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Without an uploaded job there are no pages to turn, so the fling is not consumed.
		if (ResourceService.getInstance().currentJob == null)
			return false;
		float startMove = e1.getX();
		float endMove = e2.getX();
		float speed = Math.abs(velocityX);
		if (startMove - endMove > 50 && speed > 500) {
			if (ResourceService.getInstance().currentPage < ResourceService.getInstance().totalPage) {
				ResourceService.getInstance().currentPage++;
				executeJobPreview();
			}
		} else if (startMove - endMove < 50 && speed > 500) {
			if (ResourceService.getInstance().currentPage > 1) {
				ResourceService.getInstance().currentPage--;
				executeJobPreview();
			}
		}
		return true;
	}

	public void onLongPress(MotionEvent e) {

	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	public void onShowPress(MotionEvent e) {

	}

	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/**
	 * Runs on the UI thread. It reads currentPage when it handles a message, not when the message
	 * was sent, so the title shows the page number current at that moment.
	 */
	class MessageHandler extends Handler {
		public MessageHandler() {
		}

		public void handleMessage(Message msg) {
			int flag = msg.arg1;
			switch (flag) {
			// Raw bytes are decoded with screen-sized sampling, shown, and saved as "<page>.jpg"
			// so that returning to the page loads the file instead of the server. The title then
			// becomes the preview label plus, for example, "3/10". Out of memory only shows a
			// short toast.
			case 0:
				try {
					byte[] source = (byte[]) msg.obj;
					ImageView imageView = (ImageView) findViewById(R.id.commonPreview2);
					
					Bitmap bm = decodeImg(source);
					imageView.setImageBitmap(bm);
					
					ResourceService.getInstance().saveToFile( ResourceService.getInstance().currentPage + ".jpg",
							 ResourceService.getInstance().cache, bm);
					
					String pageTitle = getString(R.string.preview)
					+ " " + ResourceService.getInstance().currentPage + "/" +  ResourceService.getInstance().totalPage;
					actionBar.setTitle(pageTitle);
				} catch (OutOfMemoryError e) {
						Toast.makeText(getApplicationContext(), "\ufffd\u06b4\ufffd\u0439\u00b6", Toast.LENGTH_SHORT).show();
				} catch( IOException e) {
					e.printStackTrace();
				}
				
				break;
			// A cached page is decoded straight from its path, with no sample size, and the title
			// is updated the same way as in case 0.
			case 2:
				try {
					ImageView imageView = (ImageView) findViewById(R.id.commonPreview2);
					Bitmap bitmap = BitmapFactory.decodeFile((String) msg.obj);
                    imageView.setImageBitmap(bitmap);
                    
                    String pageTitle = getString(R.string.preview)
					+ " " + ResourceService.getInstance().currentPage + "/" +  ResourceService.getInstance().totalPage;
					actionBar.setTitle(pageTitle);
				} catch (OutOfMemoryError e) {
						Toast.makeText(getApplicationContext(), "\ufffd\u06b4\ufffd\u0439\u00b6", Toast.LENGTH_SHORT).show();
				}
				
				break;
			}
		}
	}

	/**
	 * Called from executeJob's worker thread, so each dialog it builds is shown by posting to the
	 * main looper. It returns true only when the server accepts the upload and returns no error
	 * message; only then is currentJob set. chooseIntent must be set before this runs.
	 */
	private boolean doUpload() {

		boolean uploadResult = false;
		Intent intent = ResourceService.getInstance().chooseIntent;
		final Bundle extras = intent.getExtras();
		String action = intent.getAction();
		try {
			Uri uri = null;
			// A share intent carries the file as EXTRA_STREAM; a share with only EXTRA_TEXT cannot
			// be uploaded and returns false. Any other action supplies the file as the intent's
			// data URI.
			if (Intent.ACTION_SEND.equals(action)) {
				if (extras.containsKey(Intent.EXTRA_STREAM)) {
					uri = extras.getParcelable(Intent.EXTRA_STREAM);
					Log.v("1111", "wodaole1");
				} else if (extras.containsKey(Intent.EXTRA_TEXT)) {
					Log.v("1111", "wodaole2");
					return uploadResult;
				}
			} else {
				uri = intent.getData();
				Log.v("1111", "wodaole3" + uri);
			}

			InputStream input = null;

			try {
				// A URI that cannot be opened ends the upload with false and no dialog.
				input = getContentResolver().openInputStream(uri);//读图片
			} catch (Exception e3) {
				return uploadResult;
			}

			if (input != null) {
				// Without a current printer there is no server to upload to, so the stream is
				// closed and false is returned.
				Printer printer = ResourceService.getInstance().getCurrentPrinter();
				if (printer == null) {
					input.close();
					return uploadResult;
				}

				Job job = new Job(input, uri.getPath());
				try {

					String path = uri.getPath();
					Log.v("1111", "Path" + path);
					
					if (path.contains("/external/images")) {
						
						String myImageUrl = "content://media" + path;//是SD卡中的路径
						Uri myImageUri = Uri.parse(myImageUrl);
						String[] proj = { MediaStore.Images.Media.DATA };
						Cursor actualimagecursor = managedQuery(myImageUri, proj,
								null, null, null);
						int actual_image_column_index = actualimagecursor
								.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
						actualimagecursor.moveToFirst();
						ResourceService.getInstance().absolutepath = actualimagecursor
								.getString(actual_image_column_index);
					} else {
						
						ResourceService.getInstance().absolutepath = path;
					}
					// Keeps the text after the last "/": "/storage/emulated/0/docs/a.pdf" gives
					// "a.pdf". With no slash, lastIndexOf is -1, so the whole string is kept.
					path = ResourceService.getInstance().absolutepath
							.substring(ResourceService.getInstance().absolutepath
									.lastIndexOf("/") + 1);
					
					job.setFileName(path);

					StringBuffer checkError = new StringBuffer();
					// checkServerFirst writes its error text into checkError. When it fails, that
					// text is shown, and confirming returns to MainClient and clears the job.
					if (!HttpService.getInstance().checkServerFirst(this,
							ResourceService.getInstance().getCurrentPrinter(), job,
							checkError, ResourceService.getInstance().currentNodeIP)) {
						//如果有问题的话，打印错误信息并回主页面
						Builder builder = new AlertDialog.Builder(this);
						builder.setTitle(getString(R.string.dialogAlert))
								.setMessage(checkError.toString())
								.setCancelable(false)
								.setPositiveButton(
										R.string.btnConfirm,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int id) {
												dialog.dismiss();
												Intent intent = new Intent();
												intent.setClass(Preview.this,
														MainClient.class);
												intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  // 清理activity栈,如果存在实例,首先进行清理
												startActivity(intent);
												clearJob();//清theshuju
											}
										});

						Handler h = new Handler(this.getMainLooper());
						h.post(new Runnable() {
							@Override
							public void run() {
								builder.show();
							}
						});

						input.close();
						return uploadResult;
					}

					Log.v("2", "2");
					// A blank fetchResultMsg means success. The server's job_id is stored on the
					// Job, which becomes currentJob and makes the print action possible.
					final String result = HttpService.getInstance().doUpload(this, printer, job, ResourceService.getInstance().currentNodeIP);
					final String resultMsg = CommonUtil.fetchResultMsg(this, result);
					if (CommonUtil.isBlank(resultMsg)) {
						//没有错误，说明上传成功了
						String jobid = CommonUtil.getResultTag(result, "job_id");
						job.setJobId(jobid);
						ResourceService.getInstance().currentJob = job;
						
						// Unless userAuth is "YES", the job is printed with a release code; the
						// code and its expiry are kept on the job so doPrint can save them to
						// history.
						if(!ResourceService.getInstance().userAuth.equals("YES")){
							ResourceService.getInstance().currentJob.releaseCode = CommonUtil.getResultTag(result, "release_code");
							ResourceService.getInstance().currentJob.expireTime = CommonUtil.getResultTag(result, "expire_time");
							Log.v("expireTime",ResourceService.getInstance().currentJob.expireTime);
						}
						
						uploadResult = true;
					} else {
						uploadResult = false;
						Log.v("3", "3");
						String commentMsg = CommonUtil.getResultTag(result,
								"comment");
						// With no comment tag, the dialog shows resultMsg and its button branches
						// on the result code. "0011" opens PrinterOptions, whose return reloads
						// through onActivityResult. "0013" resets previewtime and closes this
						// screen. Any other code returns to MainClient and clears the job.
						if (CommonUtil.isBlank(commentMsg)) {
							Builder builder = new AlertDialog.Builder(this);
							builder.setTitle(getString(R.string.dialogAlert))
									.setMessage(resultMsg)
									.setCancelable(false)
									.setPositiveButton(
											R.string.btnConfirm,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int id) {
													if (CommonUtil.getResultTag(
															result, "result")
															.equals("0011")) {
														Intent intent = new Intent();
														intent.setClass(
																Preview.this,
																PrinterOptions.class);
														startActivityForResult(
																intent,
																0);
													} else if(CommonUtil.getResultTag(result, "result").equals("0013")){
														ResourceService.getInstance().previewtime = 0;
												        Preview.this.finish();
													}
													else {
														Intent intent = new Intent();
														intent.setClass(
																Preview.this,
																MainClient.class);
														intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);// 清理activity栈,如果存在实例,首先进行清理
														startActivity(intent);
														clearJob();
													}
													dialog.dismiss();
												}
											});
							Handler h = new Handler(this.getMainLooper());
							h.post(new Runnable() {
								@Override
								public void run() {builder.show();}
							});
						} else {
							uploadResult = false;
							String subMsg = CommonUtil.getResultTag(result,"comment");
							// Each char of the comment is taken as one ISO-8859-1 byte and the
							// bytes are read again as UTF-8. This recovers UTF-8 text that was
							// read as Latin-1.
							String msg = new String(subMsg.getBytes("ISO-8859-1"),"utf-8");
							
							Builder builder = new AlertDialog.Builder(this);
							builder.setTitle(getString(R.string.dialogAlert))
									.setMessage(msg)
									.setPositiveButton(
											R.string.btnConfirm,
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int id) {
													Intent intent = new Intent();
													intent.setClass(
															Preview.this,
															MainClient.class);
													intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);// 清理activity栈,如果存在实例,首先进行清理
													startActivity(intent);
													clearJob();
													dialog.dismiss();
												}
											});
							Handler h = new Handler(this.getMainLooper());
							h.post(new Runnable() {
								@Override
								public void run() {
									builder.show();
								}
							});
						}
					}
				} catch (IOException | RuntimeException e1) {
					// I/O or runtime failures during the exchange show INF0015 followed by the
					// exception message; uploadResult stays false.
					final String error = getString(R.string.INF0015) + e1.getMessage();
					new Handler(this.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							new AlertDialog.Builder(Preview.this).setTitle(getString(R.string.dialogAlert))
									.setMessage(error).setPositiveButton(R.string.btnConfirm, null).show();
						}
					});
				}
			}
			// Reached after every path that does not return early, so the stream is closed on both
			// success and handled failure.
			input.close();
		} catch (Exception e1) {
			// Any other exception, including a failing close, ends the upload with false and no
			// dialog.
			uploadResult = false;
		}
		return uploadResult;
	}

	/**
	 * Any return, from PrinterOptions or MainClient and whatever its result, reloads the current
	 * page and enables Print again.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		supportInvalidateOptionsMenu();
		try {
			// When previewtime is still 1, executeJob uploads the file again before showing the
			// page.
			executeJob();
		}catch(Exception e){
			
		}
	}
	
	/**
	 * decode image
	 */
	public static Bitmap decodeImg(byte[] imgByte) {
		Bitmap bitmap = null;
		InputStream input = null;
		
		try {
			// The first pass sets inJustDecodeBounds and reads only the image size, which
			// calculateInSampleSize needs. The second pass decodes the pixels at that sample size,
			// which keeps large pages from using full-resolution memory. A null array throws
			// inside the try, so the method returns null.
			final Options bounds = new Options();
			bounds.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(imgByte, 0, imgByte.length, bounds);
			bounds.inSampleSize = calculateInSampleSize(bounds, ResourceService.getInstance().screenWidth, ResourceService.getInstance().screenHeight);

			bounds.inJustDecodeBounds = false;
			
			input = new ByteArrayInputStream(imgByte);
				
			// The same Options object is reused, now with inSampleSize set and bounds-only
			// decoding turned off.
			bitmap = BitmapFactory.decodeStream(input, null, bounds);
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}

		return bitmap;

	}

	/**
	 * Returns the largest power of two that keeps both halved dimensions at or above the target.
	 * For 4000x6000 with a 1000x1500 target, the halves are 2000 and 3000: 1 becomes 2, 2 becomes
	 * 4, and at 4 the check 750 >= 1500 fails, so the result is 4, a 1000x1500 bitmap. A failed
	 * bounds decode leaves the sizes at -1 and gives 1. Targets must be positive; with zero, both
	 * checks stay true until the doubling overflows.
	 */
	public static int calculateInSampleSize(Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {

			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			// Calculate the largest inSampleSize value that is a power of 2 and
			// keeps both
			// height and width larger than the requested height and width.
			while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}

	/**
	 * Runs on the thread started by the print tap. It sends the job, and for result "0000" starts
	 * a polling thread; any other outcome ends in a dialog that returns to MainClient. Dialogs are
	 * posted to the main looper because this is not the UI thread.
	 */
	private void doPrint() {
		try {
			final String[] result = new String[] { null };  // 返回值放到result[0]中
			Thread print = new Thread() {
				@Override
				public void run() {
					try {
						result[0] = HttpService.getInstance().doPrinting(
								Preview.this,
								ResourceService.getInstance().getCurrentPrinter(),
								ResourceService.getInstance().currentJob,
								ResourceService.getInstance().currentNodeIP);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			};
			print.start();

			// join makes this method, run by a worker of the print tap, wait for the request, so
			// result[0] holds the response, or null if doPrinting threw, before it is read. Its
			// dialogs are shown on the UI thread.
			print.join();
			// A blank response, including null after doPrinting threw, shows the generic
			// print-failed dialog and stops.
			if (CommonUtil.isBlank(result[0])) {
				final Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.dialogInfo))
				.setMessage(getString(R.string.info_print_failed))
				.setCancelable(false)
				.setPositiveButton(R.string.btnConfirm,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,int id) {
										pBar.cancel();
										Intent intent = new Intent();
										intent.setClass(Preview.this,MainClient.class);
										intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										startActivity(intent);
										clearJob();
										dialog.dismiss();
									}
								});
				new Handler(Preview.this.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						builder.show();
					}
				});
				return;
			}
			String status = CommonUtil.getResultTag(result[0], "result");  // 返回状态
			
			// "0000" means the server accepted the job; the progress bar moves to half while the
			// final outcome is polled.
			if (status.equals("0000")) {
				pBar.setProgress(50);
				new Thread() {
					int retryTime = 0;
					String showMsg = "";
					@Override
					public void run() {
						try {
							Log.v("sss", ResourceService.getInstance().currentTimeOut.substring(0, 2));

							Log.v("sss", ResourceService.getInstance().currentTimeOut);
							// poll every 3 seconds until the timeout (in seconds) is reached
							while (Integer.parseInt(ResourceService.getInstance().currentTimeOut.substring(0,
									2)) >= retryTime) {
								try {
									Thread.sleep(3000);
									retryTime += 3;
									
									String result = HttpService.getInstance()
													.getPrintNotify(Preview.this,
																	ResourceService.getInstance().getCurrentPrinter(),
																	ResourceService.getInstance().currentJob,
																	ResourceService.getInstance().currentNodeIP);
									
									System.out.print(result);
									Log.v("sss",
											CommonUtil.getResultTag(result,
													"result"));
									// "0000" from the notify call means the job printed. Unless
									// userAuth is "YES", the release code, expiry and file path go
									// into the saved history, and the message becomes the
									// release-code text. The file is also added to the printed
									// list, which is saved under DEFAULT_PRINTEDLIST.
									if (CommonUtil.getResultTag(result,
											"result").equals("0000")) {
										showMsg = CommonUtil.getResultTag(
												result, "comment");
										if(!ResourceService.getInstance().userAuth.equals("YES")){
											ResourceService.getInstance().addHistoryCode(
												ResourceService.getInstance().currentJob.releaseCode,
												ResourceService.getInstance().currentJob.expireTime,
												ResourceService.getInstance().absolutepath);
											
											SharedPreferences sp = getSharedPreferences(
													"MiterenMobilePrint",
													Context.MODE_PRIVATE);
											Editor ed = sp.edit();
											ed.putString("DEFAULT_HISTORYCODE",
													ResourceService.getInstance().historyCodes);
											ed.commit();
											
											showMsg = String.format(getString(R.string.USE_RELEASE_CODE));
											showMsg = showMsg + String.format(getString(R.string.info_release_code_), 
													ResourceService.getInstance().currentJob.releaseCode);
											showMsg = showMsg + String.format(getString(R.string.info_expire_time_), 
													ResourceService.getInstance().currentJob.expireTime);
										}
										
										ResourceService.getInstance().addPrintedtoList(ResourceService.getInstance().absolutepath);
										SharedPreferences sp = getSharedPreferences("MiterenMobilePrint",Context.MODE_PRIVATE);
										Editor ed = sp.edit();
										ed.putString("DEFAULT_PRINTEDLIST",ResourceService.getInstance().getStrPrintedList());
										ed.commit();
										
										
										break;
									} else if (CommonUtil.getResultTag(result,
											"result").equals("0012")) {
										showMsg = CommonUtil.getResultTag(
												result, "comment");

										break;
									} else {
										continue;
									}

								} catch (Exception e) {
									e.printStackTrace();

								}
							}

							pBar.setProgress(100);
							pBar.cancel();
							// showMsg still holds its initial value only when no round ended the
							// loop, so the timeout message is shown.
							if (showMsg == "")
								showMsg = getString(R.string.info_timeout);
							Log.v("asdf", showMsg);

							final AlertDialog.Builder builder = new AlertDialog.Builder(
									Preview.this);
							builder.setTitle(getString(R.string.dialogInfo))
									.setMessage(showMsg)
									.setCancelable(false)
									.setPositiveButton(
											R.string.btnConfirm,
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.dismiss();
													Intent intent = new Intent();
													intent.setClass(
															Preview.this,
															MainClient.class);
													intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  // 清理activity栈,如果存在实例,首先进行清理
													startActivity(intent);
												}
											});
							// The dialog's button only navigates to MainClient; clearJob has
							// already run by the time it is tapped.
							Handler h = new Handler(
									Preview.this.getMainLooper());
							h.post(new Runnable() {
								@Override
								public void run() {
									builder.show();
								}
							});
						} catch (Exception e) {
							pBar.cancel();
						}
						// Runs after the result dialog is posted, or after an exception, so the
						// shared job state is reset whatever the polling outcome.
						clearJob();

					}

				}.start();
				
			} else {
				// The request was refused: the server's comment is shown, and confirming returns
				// to MainClient and clears the job.
				final Builder builder = new AlertDialog.Builder(this);
				final String comment = CommonUtil.getResultTag(result[0],"comment");
				builder.setTitle(getString(R.string.dialogAlert))
				.setMessage(comment)
				.setCancelable(false)
				.setPositiveButton(R.string.btnConfirm,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int id) {
								pBar.cancel();
								Intent intent = new Intent();
								intent.setClass(Preview.this,MainClient.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  // 清理activity栈,如果存在实例,首先进行清理
								startActivity(intent);
								clearJob();
								dialog.dismiss();
							}
						});
				new Handler(Preview.this.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						builder.show();
					}
				});
			}
		} catch (Exception e) {
			// Catches failures outside the polling thread, including an interrupted join; the
			// message is INF0015 followed by the exception text.
			final Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.dialogAlert))
			.setMessage(getString(R.string.INF0015) + e.getMessage())
			.setCancelable(false)
			.setPositiveButton(R.string.btnConfirm,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,int id) {
									pBar.cancel();
									clearJob();
									Intent intent = new Intent();
									intent.setClass(Preview.this,MainClient.class);
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  // 清理activity栈,如果存在实例,首先进行清理
									startActivity(intent);
									dialog.dismiss();
								}
							});
			new Handler(Preview.this.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					builder.show();
				}
			});
		}
	}
}
