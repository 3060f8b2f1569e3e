/*
 * Runs an Android service that collects host strings sent over TCP. When the service is created,
 * it clears the search results and starts a background thread. That thread accepts connections on
 * port 28131 one at a time and reads each sender's text until the sender closes the stream. The
 * trimmed text is added to hostnameList unless it is already there. onDestroy closes the server
 * socket, which ends the listening loop.
 */
package com.miteren.bsmobileprint;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.miteren.bsmobileprint.service.ResourceService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

public class TcpReceive extends Service {	
	
	/**
	 * Fields are shared with onDestroy so it can close them.
	 */
	ServerSocket ss = null;
	Socket socket = null;
	BufferedReader in = null;
	
	@Override
	public void onCreate() {
		System.out.println("Service is created");
		super.onCreate();
		
		
		new Thread(){
			public void run(){
				if(ResourceService.getInstance().searchResultList != null){
					ResourceService.getInstance().searchResultList.clear();
				}
				doListen();

			}
		}.start();
	}
	
	private void doListen() {
		ss = null;
		socket = null;
		in = null;


		try {
			ss = new ServerSocket(28131);
		} catch (IOException e1) {
			// the port is taken, so there is nothing to listen on
			e1.printStackTrace();
			return;
		}
		
		while (true) {
 			try {
 				Log.i("TcpReceive", "ServerSocket +++++++");

 				socket = ss.accept();
 				Log.i("TcpReceive", "connect +++++++");
				if (socket != null){
					in = new BufferedReader(new InputStreamReader(
							socket.getInputStream()));

					String line;
					StringBuilder sb = new StringBuilder();
					// Lines are joined with no separator. For example, a sender writing "ab" then
					// "cd" yields "abcd".
					while ((line = in.readLine()) != null) {
						sb.append(line);
					}
					Log.i("TcpReceive", "connect :"+sb.toString());
					
					String ipString = sb.toString().trim();
					
					Log.v("ipString",ipString);
					// Duplicates are skipped, so each distinct string is stored once.
					if(!ResourceService.getInstance().hostnameList.contains(ipString)){
						Log.v("tcp",ipString);
						ResourceService.getInstance().hostnameList.add(ipString);
					}

				}

			} catch (IOException e) {
				e.printStackTrace();
				// the server socket was closed in onDestroy, stop listening
				if (ss.isClosed()) {
					return;
				}

			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

		}

	}	
	
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind to the service; it is only started.
		return null;
	}

	@Override
	public void onDestroy() {
		System.out.println("MainActivity.onDestroy()");
		try {
			if (ss != null) {
				ss.close();
			}
			if (socket != null) {
				socket.close();
			}
			if (in != null) {
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	
}
