/*
 * Lets the user switch user authentication on or off, enter a user name and password, and pick a
 * domain that is fetched from the print servers. All values live in the ResourceService singleton
 * and are persisted to SharedPreferences. onCreate fills the widgets from that state and then
 * starts a domain fetch. The fetch runs on a worker thread and hands its outcome to MessageHandler
 * on the UI thread, which either rebuilds the spinner or shows an alert. The save menu item checks
 * the login on a worker thread, and only an accepted login stores the fields and closes the
 * screen.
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
import android.os.Message;
import android.os.StrictMode;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.miteren.bsmobileprint.service.HttpService;
import com.miteren.bsmobileprint.service.ResourceService;
import com.miteren.bsmobileprint.util.CommonUtil;

/**
 * The activity is its own listener for the checkbox, the domain spinner and the refresh button,
 * because drawData registers `this` on each of them.
 */
public class UserAuthority extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener,
        AdapterView.OnItemSelectedListener, View.OnClickListener {
    /**
     * Reassigned in drawData and read by MessageHandler, which swaps in a new adapter after each
     * fetch.
     */
    private Spinner dropdownDomain = null;
    private ActionBar actionBar;
    /**
     * Each domain fetch replaces this dialog, and the worker thread cancels it once every host has
     * been tried.
     */
    public ProgressDialog pBar;

    /**
     * Created in onCreate on the UI thread, so the no-argument Handler binds to the main looper
     * and worker threads can post to it.
     */
    private Handler messageHandler;

    @Override
    @TargetApi(9)
    public void onCreate(Bundle savedInstanceState) {
        // Lifting all StrictMode thread checks must happen before any network call that reaches
        // this thread's policy.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.user_authority);

        this.actionBar = getSupportActionBar();
        // The Up arrow enabled here reaches onOptionsItemSelected as android.R.id.home.
        this.actionBar.setDisplayHomeAsUpEnabled(true);
        this.actionBar.setTitle(R.string.optionUserAuthority);
        this.messageHandler = new MessageHandler();

        // drawData runs first so the spinner already shows the cached domain list; refreshDomain
        // replaces that adapter when its fetch finishes.
        drawData();
        refreshDomain();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        // The inflated menu supplies the saveauth item that onOptionsItemSelected turns into
        // testConnection.
        menuInflater.inflate(R.menu.user_authority_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Builds the screen from ResourceService state; the adapter wraps the domainDropdown list
     * itself rather than a copy made here.
     */
    private void drawData() {
        CompoundButton chkUserAuth = (CompoundButton) findViewById(R.id.chkUserAuth);
        chkUserAuth.setOnCheckedChangeListener(this);

        // we also get a Spinner to preload the domain list.
        this.dropdownDomain = (Spinner) findViewById(R.id.dropdownDomain);
        // set adapter to current spinner
        // Use custom style
        ArrayAdapter<String> adapterDomain = new ArrayAdapter<String>(UserAuthority.this,
                R.layout.custom_simple_spinner, ResourceService.getInstance().domainDropdown);
        // The open drop-down uses the platform item layout, while the closed spinner keeps the
        // custom layout.
        adapterDomain.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.dropdownDomain.setAdapter(adapterDomain);
        // With the listener in place, any later setSelection call also reaches onItemSelected,
        // which rewrites currentDomain.
        this.dropdownDomain.setOnItemSelectedListener(this);

        EditText txtUser = (EditText) findViewById(R.id.txtUserName);
        txtUser.setText(ResourceService.getInstance().userName);
        EditText txtPassword = (EditText) findViewById(R.id.txtPassword);
        txtPassword.setText(ResourceService.getInstance().password);

        Button btnrefresh = (Button) findViewById(R.id.refresh);
        btnrefresh.setOnClickListener(this);

        // When a list was pulled before, the saved domain is reselected through
        // getCurrentDomainPosition.
        if (ResourceService.getInstance().domainDropdown != null) {
            // we have done the server pull, need to change the content.
            this.dropdownDomain = (Spinner) findViewById(R.id.dropdownDomain);
            // reset the adapter content.
            ((BaseAdapter) this.dropdownDomain.getAdapter()).notifyDataSetChanged();
            // we try to set the selection based on the original data :

            this.dropdownDomain.setSelection(ResourceService.getInstance().getCurrentDomainPosition());
        }

        // show or hide the user, password and domain rows
        LinearLayout layoutUser = (LinearLayout) findViewById(R.id.linearLayout15);
        LinearLayout layoutPass = (LinearLayout) findViewById(R.id.linearLayout16);
        LinearLayout layoutDomain = (LinearLayout) findViewById(R.id.linearLayout18);

        // Any value other than "YES" in any letter case, for example "NO" or "", hides the three
        // credential rows.
        if (ResourceService.getInstance().userAuth.compareToIgnoreCase("YES") == 0) {
            // The listener is already registered, so moving the box from unchecked to checked
            // fires onCheckedChanged and rewrites userAuth as "YES" (for example "yes" becomes
            // "YES"); setChecked(false) on an unchecked box fires nothing.
            chkUserAuth.setChecked(true);
            layoutUser.setVisibility(View.VISIBLE);
            layoutPass.setVisibility(View.VISIBLE);
            layoutDomain.setVisibility(View.VISIBLE);

        } else {
            chkUserAuth.setChecked(false);
            layoutUser.setVisibility(View.GONE);
            layoutPass.setVisibility(View.GONE);
            layoutDomain.setVisibility(View.GONE);

        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.chkUserAuth:
                // This only updates memory; the flag is written to preferences by submitResource
                // or by the home action.
                ResourceService.getInstance().userAuth = isChecked ? "YES" : "NO";

                LinearLayout layoutUser = (LinearLayout) findViewById(R.id.linearLayout15);
                LinearLayout layoutPass = (LinearLayout) findViewById(R.id.linearLayout16);
                LinearLayout layoutDomain = (LinearLayout) findViewById(R.id.linearLayout18);
                // Uses the same visibility rule as drawData, so the two must change together.
                if (isChecked) {
                    layoutUser.setVisibility(View.VISIBLE);
                    layoutPass.setVisibility(View.VISIBLE);
                    layoutDomain.setVisibility(View.VISIBLE);

                } else {
                    layoutUser.setVisibility(View.GONE);
                    layoutPass.setVisibility(View.GONE);
                    layoutDomain.setVisibility(View.GONE);
                }

                break;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The lookup by the parent's id returns the same spinner that raised the event.
        Spinner dropdown = (Spinner) findViewById(parent.getId());
        switch (parent.getId()) {
            case R.id.dropdownDomain: {
                // Runs for user picks and also after programmatic setSelection calls, such as the
                // one in MessageHandler.
                ResourceService.getInstance().currentDomain = dropdown.getSelectedItem().toString();
                break;
            }


            default:
                // do nothing
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        Spinner dropdown = (Spinner) findViewById(parent.getId());
        // Clears the spinner's selection, and currentDomain is then reset to null for the domain
        // spinner, for example after its adapter becomes empty.
        dropdown.setSelection(-1);
        switch (parent.getId()) {
            case R.id.dropdownDomain:
                ResourceService.getInstance().currentDomain = null;
                break;
            default:
                // do nothing
                break;
        }
    }

    /**
     * Shows a non-cancelable progress dialog, then asks every host in hostnameList for its domains
     * on a background thread and judges the outcome from domainDropdown's size.
     */
    public void refreshDomain() {
        this.pBar = new ProgressDialog(UserAuthority.this);
        this.pBar.setMessage(getString(R.string.INF0011));
        this.pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        this.pBar.show();
        this.pBar.setCancelable(false);

        new Thread() {
            public void run() {

                try {
                    for (String ipAddress : ResourceService.getInstance().hostnameList) {

                        // Each host gets its own try, so an unreachable host is skipped and the
                        // loop goes on to the rest.
                        try {
                            HttpService.getInstance().fetchServerDomain(ipAddress);
                        } catch (Exception e) {

                        }
                    }

                    // The dialog closes after all hosts were tried, whether or not any of them
                    // answered.
                    UserAuthority.this.pBar.cancel();
                    //
                    if (ResourceService.getInstance().domainDropdown.size() > 0) {
                        // check if got items.
                        Message message = Message.obtain();
                        // redraw the list.
                        message.arg1 = 1;
                        // Code 1 tells MessageHandler to rebuild the spinner from the fetched
                        // list.
                        messageHandler.sendMessage(message);

                    } else {
                        // alert, there is no domain item in the server list.
                        Message message = Message.obtain();
                        // Code 2 tells MessageHandler to show the empty-list alert.
                        message.arg1 = 2;
                        messageHandler.sendMessage(message);
                    }

                } catch (Exception e) {
                    // Any other failure in the thread is only printed, and then no message is
                    // posted.
                    e.printStackTrace();
                }
            }
        }.start();

    }


    /**
     * The refresh button repeats refreshDomain step for step, so a change to one must be mirrored
     * in the other.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.refresh:
                this.pBar = new ProgressDialog(UserAuthority.this);
                this.pBar.setMessage(getString(R.string.INF0011));
                this.pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                this.pBar.show();
                this.pBar.setCancelable(false);

                new Thread() {
                    public void run() {


                        //
                        try {
                            for (String ipAddress : ResourceService.getInstance().hostnameList) {
                                try {
                                    HttpService.getInstance().fetchServerDomain(ipAddress);
                                } catch (Exception e) {
                                }
                            }

                            UserAuthority.this.pBar.cancel();
                            //
                            if (ResourceService.getInstance().domainDropdown.size() > 0) {
                                // check if got items.
                                Message message = Message.obtain();
                                // redraw the list.
                                message.arg1 = 1;
                                messageHandler.sendMessage(message);

                            } else {
                                // alert, there is no domain item in the server list.
                                Message message = Message.obtain();
                                message.arg1 = 2;
                                messageHandler.sendMessage(message);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }.start();

                break;
            default:
                // do nothing
                break;
        }
    }

    /**
     * Runs on the UI thread and acts on arg1: 1 rebuilds the spinner, 2 shows an alert, and any
     * other value is ignored.
     */
    class MessageHandler extends Handler {
        public MessageHandler() {
        }

        public void handleMessage(Message msg) {
            final int flag = msg.arg1;
            switch (flag) {
                case 1: {
                    // it means we need to re draw the list itme.
                    // we get the list again.
                    ArrayAdapter<String> adapterDomain = new ArrayAdapter<String>(UserAuthority.this,
                            R.layout.custom_simple_spinner, ResourceService.getInstance().domainDropdown);

                    adapterDomain.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    // A fresh adapter picks up the current domainDropdown reference and its
                    // contents.
                    UserAuthority.this.dropdownDomain.setAdapter(adapterDomain);
                    // This selection passes through onItemSelected, so currentDomain follows the
                    // restored position.
                    UserAuthority.this.dropdownDomain.setSelection(ResourceService.getInstance().getCurrentDomainPosition());
                    break;
                }
                case 2:
                	//show the alter dialog
    				AlertDialog.Builder builder = new AlertDialog.Builder(UserAuthority.this);
    				// The alert cannot be dismissed by back or by an outside tap; only the confirm
    				// button closes it.
    				builder.setTitle(getString(R.string.dialogAlert))
    					   .setMessage(getString(R.string.INF0001))
    					   .setCancelable(false)
    					   .setPositiveButton(R.string.btnConfirm, new DialogInterface.OnClickListener() {
    						   		public void onClick(DialogInterface dialog, int id) {
    						   			dialog.dismiss();
    						   		}
    					   });
    				builder.show();                	
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Hides the keyboard, fixes currentDomain from the spinner, and then either warns that no
     * printer is known or checks the login against the current printer.
     */
    private void testConnection() {

        EditText txtUser = (EditText) findViewById(R.id.txtUserName);
        EditText txtPassword = (EditText) findViewById(R.id.txtPassword);
        Spinner dropdownDomain = (Spinner) findViewById(R.id.dropdownDomain);

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(txtPassword.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(txtUser.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        // A null or empty domain list leaves currentDomain null, because the spinner would have
        // nothing selected.
        if ((ResourceService.getInstance().domainDropdown == null) || (ResourceService.getInstance().domainDropdown.size() == 0)) {
            ResourceService.getInstance().currentDomain = null;
        } else {
            ResourceService.getInstance().currentDomain = dropdownDomain.getSelectedItem().toString();
        }
        // The alert appears only when there is neither a current printer nor any entry in
        // printerDropdown; confirming it goes back to MainClient.
        if ((CommonUtil.isBlank(ResourceService.getInstance().currentPrinter) && (ResourceService.getInstance().printerDropdown.size() == 0))) {
            //show the alter dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.dialogAlert)).setMessage(getString(R.string.INF0001)).setCancelable(
                    false).setPositiveButton(R.string.btnConfirm, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    Intent intent = new Intent();
                    intent.setClass(UserAuthority.this, MainClient.class);
                    // FLAG_ACTIVITY_CLEAR_TOP removes the activities stacked above an existing
                    // MainClient in the task.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            });
            builder.show();

        } else {
            // The text is read on the UI thread and captured as finals before the worker thread
            // starts.
            final String user = txtUser.getText().toString();
            final String password = txtPassword.getText().toString();
            // the login is tested on a worker thread, and its answer is shown on the UI thread
            new Thread() {
                public void run() {
                    // The login call blocks, so it runs off the UI thread.
                    final String result = HttpService.getInstance().login(UserAuthority.this,
                            ResourceService.getInstance().getCurrentPrinter(), user, password,
                            ResourceService.getInstance().getCurrentDomainPost());
                    // The dialogs and finish() below touch the UI, so the reply is handled through
                    // runOnUiThread.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // A reply starting "OK:" saves and closes the screen. A reply starting
                            // "FAIL:" shows the text after its five prefix characters, so
                            // "FAIL:Bad password" shows "Bad password". Any other reply shows the
                            // generic ERR0011 message.
                            if (result.startsWith("OK:")) {
                                submitResource();
                                finish();
                            } else if (result.startsWith("FAIL:")) {
                                //show the alter dialog
                                AlertDialog.Builder builder = new AlertDialog.Builder(UserAuthority.this);
                                builder.setTitle(getString(R.string.dialogAlert)).setMessage(result.substring(5)).setCancelable(
                                        false).setPositiveButton(R.string.btnConfirm, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });
                                builder.show();
                            } else {
                                //show the alter dialog
                                AlertDialog.Builder builder = new AlertDialog.Builder(UserAuthority.this);
                                builder.setTitle(getString(R.string.dialogAlert)).setMessage(getString(R.string.ERR0011)).setCancelable(
                                        false).setPositiveButton(R.string.btnConfirm, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });
                                builder.show();
                            }
                        }
                    });
                }
            }.start();
        }

    }


    /**
     * Copies the fields into ResourceService and persists five keys; testConnection calls it only
     * after an "OK:" reply.
     */
    private void submitResource() {


        final EditText txtUser = (EditText) findViewById(R.id.txtUserName);
        ResourceService.getInstance().userName = txtUser.getText().toString();
        EditText txtPassword = (EditText) findViewById(R.id.txtPassword);
        ResourceService.getInstance().password = txtPassword.getText().toString();

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(txtPassword.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(txtUser.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        // set the domain
        Spinner dropdownDomain = (Spinner) findViewById(R.id.dropdownDomain);
        // With nothing selected, getSelectedItem returns null and toString throws; the catch then
        // leaves currentDomain as it was.
        try {
            if (ResourceService.getInstance().domainDropdown == null) {
                ResourceService.getInstance().currentDomain = null;
            } else {
                ResourceService.getInstance().currentDomain = dropdownDomain.getSelectedItem().toString();
            }
        } catch (Exception e) {
            // skip
        }

        // Uses the same file name and the same USER_AUTH key as the home branch of
        // onOptionsItemSelected.
        SharedPreferences storage = getSharedPreferences("MiterenMobilePrint", MODE_PRIVATE);
        SharedPreferences.Editor editor = storage.edit();
        editor.putString("DEFAULT_PASSWORD", ResourceService.getInstance().password);
        editor.putString("DEFAULT_USERNAME", ResourceService.getInstance().userName);
        editor.putString("DEFAULT_DOMAIN", ResourceService.getInstance().currentDomain);
        editor.putString("DEFAULT_DOMAINLIST", ResourceService.getInstance().getStrDomain());
        editor.putString("USER_AUTH", ResourceService.getInstance().userAuth);
        // commit writes synchronously, so the values are stored before finish() runs in the
        // caller.
        editor.commit();

    }

    /**
     * Home stores only the authentication flag, so credential edits that were never confirmed by a
     * login are lost; saveauth stores them only after a successful test.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                SharedPreferences storage = getSharedPreferences("MiterenMobilePrint", MODE_PRIVATE);
                SharedPreferences.Editor editor = storage.edit();
                editor.putString("USER_AUTH", ResourceService.getInstance().userAuth);
                editor.commit();

                final EditText txtUser = (EditText) findViewById(R.id.txtUserName);
                final EditText txtPassword = (EditText) findViewById(R.id.txtPassword);
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(txtPassword.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(txtUser.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                finish();
                break;
            // The outcome of the test arrives later from the worker thread, so this branch returns
            // at once.
            case R.id.saveauth:
                testConnection();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

}
