/*
 * Shows a login screen for a selected printer and signs the user in. On creation it fills the
 * domain spinner and saved credentials from ResourceService, then starts a background fetch of
 * server domains. A worker thread reports the outcome to MessageHandler through Message.arg1.
 * Login also runs on a worker thread and follows one of two flows, chosen by currentmfplogin: a
 * card-scan flow that opens ListSelection, or a module-IP plus MFP login flow that opens
 * LoginsuccessActivity. Alerts from worker threads are posted to a main-looper Handler. Successful
 * logins store the user name, password, domain and flags in private SharedPreferences.
 */
package com.miteren.bsmobileprint;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StrictMode;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.miteren.bsmobileprint.service.HttpService;
import com.miteren.bsmobileprint.service.ResourceService;
import com.miteren.bsmobileprint.util.CommonUtil;

import org.apache.log4j.Logger;

public class ScanLogin extends AppCompatActivity implements AdapterView.OnItemSelectedListener, View.OnClickListener{
	private ActionBar actionBar;
	Logger logger = Logger.getLogger(getClass());
	
	/**
	 * drawData looks this spinner up, and MessageHandler later replaces its adapter after each
	 * domain refresh.
	 */
	private Spinner dropdownDomain = null;
	/**
	 * This handler is created in onCreate on the main thread, so messages sent by the refresh
	 * workers are handled on the UI thread.
	 */
	private Handler mainHandler;
	/**
	 * A new dialog is assigned on every refresh. loginAndSave's NO branch dismisses whichever
	 * dialog was assigned last.
	 */
	public ProgressDialog pBar;

	@TargetApi(9)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // A permitAll policy turns off every StrictMode thread check for this activity's thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		setContentView(R.layout.scan_loginbypwd_released);
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.btnScan);
		mainHandler = new MessageHandler();
		
		// drawData must run first, because the handler callback started by refreshDomain writes to
		// dropdownDomain, which drawData assigns.
		drawData();
		refreshDomain();
	}
	
	/**
	 * Shows a non-cancelable spinner dialog and fetches domains from the current printer's console
	 * address on a new thread. It then reports the result to mainHandler.
	 */
	public void refreshDomain(){
		pBar = new ProgressDialog(ScanLogin.this); 
		pBar.setMessage(getString(R.string.INF0011));
		pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pBar.show();
		pBar.setCancelable(false);		
		Thread t = new Thread(){
			public void run(){
				try{
					HttpService.getInstance().fetchServerDomainByConsole(
							ResourceService.getInstance().getCurrentPrinter().getConsoleIpPort());
				}catch (Exception e1) {
					// A failed fetch is only logged. Control still reaches the block below, so the
					// user sees either the current list or the INF0019 alert.
					try{
						logger.warn("FetchServerDomainByConsole failed : "+e1.getMessage());
					}catch(Exception e2){
						e2.printStackTrace();
						return;
					}
				}
				
				try {
					pBar.cancel();
					// arg1 passes the outcome to MessageHandler. The value 1 means at least one
					// domain is known and the spinner is rebuilt. The value 2 means the list is
					// empty and an alert is shown.
					if (ResourceService.getInstance().domainDropdown.size() > 0 ){
						Message m = Message.obtain();
						m.arg1 = 1;
						mainHandler.sendMessage(m);
					}else{
						Message m = Message.obtain();
						m.arg1 = 2;
						mainHandler.sendMessage(m);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}	
		};			
		t.start();

	}
	
	@Override
	public void onClick(View v) {
			switch (v.getId()) {
			// This repeats refreshDomain's steps inline: a blocking progress dialog, the console
			// fetch on a worker thread, then a message with arg1 set to 1 or 2.
			case R.id.refresh:
				pBar = new ProgressDialog(ScanLogin.this); 
				pBar.setMessage(getString(R.string.INF0011));
				pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pBar.show();
				pBar.setCancelable(false);		
				Thread t = new Thread(){
					public void run(){
						try{
							HttpService.getInstance().fetchServerDomainByConsole(
									ResourceService.getInstance().getCurrentPrinter().getConsoleIpPort());
						}catch (Exception e1) {
							try{
								logger.warn("FetchServerDomainByConsole failed : "+e1.getMessage());
							}catch(Exception e2){
								e2.printStackTrace();
								return;
							}
						}
						
						try {
							pBar.cancel();
							if (ResourceService.getInstance().domainDropdown.size() > 0 ){
								Message m = Message.obtain();
								m.arg1 = 1;
								mainHandler.sendMessage(m);
							}else{
								Message m = Message.obtain();
								m.arg1 = 2;
								mainHandler.sendMessage(m);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}	
				};			
				t.start();
				break;
			
			case R.id.login:
				loginAndSave();
				break;
				
			// Opens the release-code screen and finishes this activity, so it leaves the back
			// stack.
			case R.id.releaseCode:
				Intent intent = new Intent();
				intent.setClass(ScanLogin.this, ReleaseCode.class);
				startActivity(intent);
				finish();				
			
			default:
				break;
			}
	}
	
	/**
	 * Runs the whole login on a new thread, so the blocking HTTP calls stay off the UI thread.
	 * Every dialog is posted to a main-looper Handler. If currentmfplogin is neither YES nor NO
	 * (compared ignoring case), no request is made and nothing is shown.
	 */
	public void loginAndSave(){
			new Thread(){
				public void run(){
					EditText txtUser = (EditText) findViewById(R.id.txtUserName);
					EditText txtPassword = (EditText) findViewById(R.id.txtPassword);		
					Spinner dropdownDomain = (Spinner) findViewById(R.id.dropdownDomain); 
					((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(txtPassword.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(txtUser.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					// With no domains loaded (null or empty list), currentDomain is cleared.
					// Otherwise it takes the spinner's current selection.
					if (ResourceService.getInstance().domainDropdown  == null||ResourceService.getInstance().domainDropdown.size() == 0){
						ResourceService.getInstance().currentDomain = null;
					}else{
						ResourceService.getInstance().currentDomain = dropdownDomain.getSelectedItem().toString();
					}
					// When there is no current printer and the printer list is empty, the user is
					// alerted. Confirming the alert returns to MainClient, so no request is sent.
					if (CommonUtil.isBlank(ResourceService.getInstance().currentPrinter) && ResourceService.getInstance().printerDropdown.size()==0){
						final AlertDialog.Builder alertDialog = new AlertDialog.Builder(ScanLogin.this);
						alertDialog.setTitle(getString(R.string.dialogAlert)).setMessage(ScanLogin.this.getString(R.string.INF0001))
			  			.setCancelable(false).setPositiveButton(R.string.btnConfirm, new DialogInterface.OnClickListener(){
	    					public void onClick(DialogInterface dialog, int which) {
	    						dialog.dismiss();
	    						Intent intent = new Intent();
	    						intent.setClass(ScanLogin.this, MainClient.class);
	    						// FLAG_ACTIVITY_CLEAR_TOP brings back an existing MainClient
	    						// instance and clears the activities above it.
	    						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
	    						startActivity(intent);
	    					}					
						});
						// This runs on the worker thread, so the dialog is shown by posting to the
						// main looper.
						Handler mainHandler = new Handler(Looper.getMainLooper());
						mainHandler.post(new Runnable() {
						     @Override
						     public void run() {
						    	 alertDialog.show();
						     }
						});

					}else{
						// The card-scan flow sends only the user name text and the reader, with no
						// password.
						if ("NO".equalsIgnoreCase(ResourceService.getInstance().currentmfplogin)){
							String result = HttpService.getInstance().scanCard(
									ResourceService.getInstance().getCurrentPrinter(),
									txtUser.getText().toString(),
									ResourceService.getInstance().currentReader);
							// A reply that begins with an XML declaration counts as success.
							// Credentials are saved first, then the reply is handed to
							// callSelection.
							if (result.startsWith("<?xml version=")){
								submitResource();
								callSelection(result);
							}else if(result.startsWith("INF")){
								// An INF reply is shown without its first eight characters.
								Handler mainHandler = new Handler(Looper.getMainLooper());
								mainHandler.post(new Runnable() {
								    @Override
								    public void run() {
								    	final AlertDialog.Builder alertDialog = new AlertDialog.Builder(ScanLogin.this);
						    			alertDialog.setTitle(ScanLogin.this.getString(R.string.dialogAlert))
						    			.setMessage(result.substring(8))
							  			.setCancelable(false).setPositiveButton(R.string.btnConfirm, new DialogInterface.OnClickListener(){
						        			public void onClick(DialogInterface dialog, int id) {
						        				dialog.dismiss();
						                    	}					
						    			});
						    			alertDialog.show();
								    }
								});
							}else{
								// Any other reply shows the generic ERR0011 message instead of the
								// server text.
								Handler mainHandler = new Handler(Looper.getMainLooper());
								mainHandler.post(new Runnable() {
								    @Override
								    public void run() {
								    	final AlertDialog.Builder alertDialog = new AlertDialog.Builder(ScanLogin.this);
						    			alertDialog.setTitle(ScanLogin.this.getString(R.string.dialogAlert))
						    			.setMessage(ScanLogin.this.getString(R.string.ERR0011))
							  			.setCancelable(false).setPositiveButton(R.string.btnConfirm, new DialogInterface.OnClickListener(){
						        			public void onClick(DialogInterface dialog, int id) {
						        				dialog.dismiss();
						                    	}					
						    			});
						    			alertDialog.show();
								    }
								});
							}
							// This closes the most recently created progress dialog, whichever of
							// the three outcomes occurred.
							pBar.dismiss();
						}else if ("YES".equalsIgnoreCase(ResourceService.getInstance().currentmfplogin)) {
								   // The MFP flow first asks for the module IP. Only a reply that
								   // starts with OK continues to the account login.
								   final String result=HttpService.getInstance().getmoduleIP(ResourceService.getInstance().getCurrentPrinter(),				//获取module IP
									  ResourceService.getInstance().currentReader);
							
							if(result.startsWith("OK")){
									 // substring(3) drops the two-letter OK and the character
									 // after it. For example, a reply of length 15 leaves its last
									 // 12 characters as currentmoduleIP.
									 ResourceService.getInstance().currentmoduleIP=result.substring(3);
									 final String loginData=HttpService.getInstance().login(ScanLogin.this,						//login
		                             ResourceService.getInstance().getCurrentPrinter(), 
		                             txtUser.getText().toString(), 
		                             txtPassword.getText().toString(), 
		                             ResourceService.getInstance().getCurrentDomainPost(),
		                             ResourceService.getInstance().currentReader);					
									// The login reply is split by prefix: OK: is success, FAIL: is
									// shown to the user, and anything else shows ERR0011.
									if(loginData.startsWith("OK:")){
											// If the reply contains neither tag value,
											// mfp_direct_print keeps whatever value it already had
											// before submitResource saves it.
											if(loginData.contains("<mfp_direct_login>NO")) {
												ResourceService.getInstance().mfp_direct_print = "NO";
											} else if(loginData.contains("<mfp_direct_login>YES")) {
												ResourceService.getInstance().mfp_direct_print = "YES";
											}
											// The login reply minus its three-character OK: prefix
											// is forwarded to the MFP, along with the module IP
											// and the context derived from the brand code.
											String loginDirectlyResult=HttpService.getInstance().LoginMFP(//LoginMFP
						                            ResourceService.getInstance().currentmoduleIP,
						                            CommonUtil.mfpContext(ResourceService.getInstance().currentbrandcode),
						                            ResourceService.getInstance().currentReader,
						                            loginData.substring(3));		              	
		                        	// Credentials are stored before the success screen opens.
		                        	// intentSuccess also finishes this activity.
		                        	submitResource();
		                        	intentSuccess();
										  	// The success screen opens whatever LoginMFP returns.
										  	// A reply that starts with neither ok nor OK is only
										  	// logged.
										  	if(!loginDirectlyResult.startsWith("ok")&&!loginDirectlyResult.startsWith("OK")){
											  logger.warn("Account login response : "+loginDirectlyResult);
								    		}
									      }else if(loginData.startsWith("FAIL:")){
											// A FAIL: reply shows the server text after its
											// five-character prefix.
											Handler mainHandler = new Handler(Looper.getMainLooper());
											mainHandler.post(new Runnable() {
												@Override
												public void run() {
													final AlertDialog.Builder alertDialog = new AlertDialog.Builder(ScanLogin.this);
													alertDialog.setTitle(ScanLogin.this.getString(R.string.dialogAlert))
													.setMessage(loginData.substring(5))
													.setCancelable(false).setPositiveButton(R.string.btnConfirm, new DialogInterface.OnClickListener(){
														public void onClick(DialogInterface dialog, int id) {
															dialog.dismiss();
														}
													}).show();
													
												}
											});
									 }else {
											// Any reply that is neither OK: nor FAIL: shows the
											// generic ERR0011 message.
											Handler mainHandler = new Handler(Looper.getMainLooper());
											mainHandler.post(new Runnable() {
												@Override
												public void run() {
													final AlertDialog.Builder alertDialog = new AlertDialog.Builder(ScanLogin.this);
													alertDialog.setTitle(ScanLogin.this.getString(R.string.dialogAlert))
													.setMessage(ScanLogin.this.getString(R.string.ERR0011))
													.setCancelable(false).setPositiveButton(R.string.btnConfirm, new DialogInterface.OnClickListener(){
														public void onClick(DialogInterface dialog, int id) {
															dialog.dismiss();
														}
													}).show();
													
												}
											}); 
									 } 
									 
							}else if(result.startsWith("INF")){		    					
										// An INF reply to the module-IP request is shown without
										// its first eight characters.
										Handler mainHandler = new Handler(Looper.getMainLooper());
										mainHandler.post(new Runnable() {
										     @Override
										     public void run() {
										    	 	final AlertDialog.Builder alertDialog = new AlertDialog.Builder(ScanLogin.this);
											    	 alertDialog.setTitle(ScanLogin.this.getString(R.string.dialogAlert))
											    			 .setMessage(result.substring(8))
												  			 .setCancelable(false).setPositiveButton(R.string.btnConfirm, new DialogInterface.OnClickListener(){
							    					public void onClick(DialogInterface dialog, int id) {
							    						dialog.dismiss();
							                        }					
												    }).show();
											     
										    }
										});	
								     }else {
					    				// Any other module-IP reply is shown to the user
					    				// unchanged.
					    				Handler mainHandler = new Handler(Looper.getMainLooper());
										mainHandler.post(new Runnable() {
										    @Override
										     public void run() {
										    	final AlertDialog.Builder alertDialog = new AlertDialog.Builder(ScanLogin.this);
										    	 alertDialog.setTitle(ScanLogin.this.getString(R.string.dialogAlert))
										    			 .setMessage(result)
											  			 .setCancelable(false).setPositiveButton(R.string.btnConfirm, new DialogInterface.OnClickListener(){
						    					public void onClick(DialogInterface dialog, int id) {
						    						dialog.dismiss();
						                        }					
											    }).show();
											     
										    }
										});			
								}
								
							}
		
        			}
				}
			}.start();
	}
	
	    /**
	     * Opens LoginsuccessActivity and finishes this screen, so back does not return to the
	     * login form.
	     */
	    private void intentSuccess(){
		  Intent intent = new Intent(this, LoginsuccessActivity.class);
	  	  startActivity(intent);
	  	  finish();
	}
	
	/**
	 * Marks the user as authenticated, copies the form values into ResourceService, then persists
	 * them in the private preferences file.
	 */
	private void submitResource(){
		ResourceService.getInstance().userAuth = "YES";
		EditText txtUser = (EditText) findViewById(R.id.txtUserName);
		ResourceService.getInstance().userName = txtUser.getText().toString();
		EditText txtPassword = (EditText) findViewById(R.id.txtPassword);
		ResourceService.getInstance().password = txtPassword.getText().toString();
		((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(txtPassword.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(txtUser.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		Spinner dropdownDomain = (Spinner) findViewById(R.id.dropdownDomain);
		// Unlike loginAndSave, an empty but non-null domain list still reads the spinner here. Any
		// exception during that read is ignored, and currentDomain keeps its previous value.
		try {
			if (ResourceService.getInstance().domainDropdown  == null)
				ResourceService.getInstance().currentDomain = null;
			else
				ResourceService.getInstance().currentDomain = dropdownDomain.getSelectedItem().toString();
		} catch (Exception e) {}
		SharedPreferences sharedata = getSharedPreferences("MiterenMobilePrint", MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedata.edit();
		editor.putString("DEFAULT_PASSWORD", ResourceService.getInstance().password);
		// The direct-print flag is stored under the key NO, exactly as written here.
		editor.putString("NO", ResourceService.getInstance().mfp_direct_print);
		editor.putString("DEFAULT_USERNAME",ResourceService.getInstance().userName);
		editor.putString("DEFAULT_DOMAIN",ResourceService.getInstance().currentDomain);
		editor.putString("DEFAULT_DOMAINLIST",ResourceService.getInstance().getStrDomain());
		editor.putString("USER_AUTH",ResourceService.getInstance().userAuth);
		// commit writes synchronously, so the values are saved before the caller starts the next
		// activity.
		editor.commit();
	}
	
	/**
	 * Gives the raw XML reply to assemblyJobList, then opens ListSelection and finishes this
	 * screen.
	 */
	private void callSelection(String result){	
          ResourceService.getInstance().assemblyJobList(result);
		  Intent intent = new Intent(this, ListSelection.class);
	  	  startActivity(intent);
	  	  finish();
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
		// Only the domain spinner has this activity as its listener, so only that id updates
		// state.
		Spinner dropdown = (Spinner) findViewById(parent.getId());
		switch (parent.getId()) {
			case R.id.dropdownDomain:
				ResourceService.getInstance().currentDomain = dropdown.getSelectedItem().toString();
				break;
		default:
			break;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		Spinner dropdown = (Spinner) findViewById(parent.getId());
		// Selection -1 clears the spinner's choice, and currentDomain is reset to match.
		dropdown.setSelection(-1);
		switch (parent.getId()) {
			case R.id.dropdownDomain:
				ResourceService.getInstance().currentDomain = null;
				break;
			default:
				break;
		}
	}
	
	/**
	 * Binds the domain spinner to ResourceService's domain list and fills the user name and
	 * password from the values held there. It also routes the three buttons to onClick.
	 */
	private void drawData(){			
		dropdownDomain= (Spinner) findViewById(R.id.dropdownDomain);		
		ArrayAdapter<String> adapterDomain = new ArrayAdapter<String>(
				this, R.layout.custom_simple_spinner, ResourceService.getInstance().domainDropdown);
		adapterDomain.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		dropdownDomain.setAdapter(adapterDomain);
		dropdownDomain.setOnItemSelectedListener(this);
		
		EditText txtUser = (EditText) findViewById(R.id.txtUserName);			
		txtUser.setText(ResourceService.getInstance().userName);
		
		EditText txtPassword = (EditText) findViewById(R.id.txtPassword);
		txtPassword.setText(ResourceService.getInstance().password);
		
		Button btnrefresh = (Button) findViewById(R.id.refresh);
		btnrefresh.setOnClickListener(this);
		
		Button btnLoginAndSave = (Button) findViewById(R.id.login);
		btnLoginAndSave.setOnClickListener(this);

        Button btnReleaseCodePrint = (Button) findViewById(R.id.releaseCode);
        btnReleaseCodePrint.setOnClickListener(this);
        		
		// When a domain list exists, the spinner is refreshed and set to the position
		// ResourceService reports for the current domain.
		if(ResourceService.getInstance().domainDropdown != null){
			dropdownDomain = (Spinner) findViewById(R.id.dropdownDomain);
			((BaseAdapter) dropdownDomain.getAdapter()).notifyDataSetChanged();
			dropdownDomain.setSelection(ResourceService.getInstance().getCurrentDomainPosition());
		}
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
	    case android.R.id.home:
	    	// The up button saves only USER_AUTH and hides the keyboard, then returns to
	    	// MainClient and finishes.
	    	SharedPreferences sharedata = getSharedPreferences("MiterenMobilePrint", MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedata.edit();
			editor.putString("USER_AUTH",ResourceService.getInstance().userAuth);
			editor.commit();
			EditText txtUser = (EditText) findViewById(R.id.txtUserName);
			EditText txtPassword = (EditText) findViewById(R.id.txtPassword);
			((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(txtPassword.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(txtUser.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	    	Intent intent = new Intent();
			intent.setClass(ScanLogin.this, MainClient.class);
			startActivity(intent);
			finish();
			break;
		default:
			break;
		}
		// super still runs for the home item after this activity has already been finished.
		return super.onOptionsItemSelected(item);
	}
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
    	// The back key opens MainClient and finishes this screen. It returns without calling
    	// super, so the default back handling is skipped.
    	if (keyCode == KeyEvent.KEYCODE_BACK){
    		Intent intent = new Intent(ScanLogin.this, MainClient.class);
    		startActivity(intent);
			finish();
			return false;
    	}		
    	return super.onKeyDown(keyCode, event);
    }	
	
	/**
	 * Runs on the main thread and applies the result of a domain refresh, based on arg1.
	 */
	class MessageHandler extends Handler{
    	/**
    	 * The no-argument Handler constructor binds to the looper of the creating thread. Here
    	 * that is the main thread, since onCreate creates it.
    	 */
    	public MessageHandler() {
			super();
		}
	    @Override
		public void handleMessage(Message msg) {
	    	ArrayAdapter<String> adapterDomain = null;
	    	int flag = msg.arg1;
	    	switch (flag) {
			case 1:
				// A new adapter over the current domain list replaces the old one. The saved
				// domain is then reselected.
				adapterDomain = new ArrayAdapter<String>(ScanLogin.this, R.layout.custom_simple_spinner, ResourceService.getInstance().domainDropdown);
				adapterDomain.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				dropdownDomain.setAdapter(adapterDomain);
				dropdownDomain.setSelection(ResourceService.getInstance().getCurrentDomainPosition());
				break;
			case 2:
		  			// An empty domain list shows INF0019, with a single confirm button.
		  			final AlertDialog.Builder alertDialog = new AlertDialog.Builder(ScanLogin.this);
					alertDialog.setTitle(ScanLogin.this.getString(R.string.dialogAlert))
					.setMessage(ScanLogin.this.getString(R.string.INF0019))
		  			.setCancelable(false).setPositiveButton(R.string.btnConfirm, new DialogInterface.OnClickListener(){
    					public void onClick(DialogInterface dialog, int id) {
    						dialog.dismiss();
                            }					
					}).show();
				break;
			default:
				break;
			}
	    }
    }
}
