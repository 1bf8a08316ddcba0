/*
 * Keeps a socket connection to a message server and turns server lines into notifications.
 * onStartCommand reads server, port, token, action and icon from the intent. It prepares one
 * reused Notification whose tap starts an activity with that action, and starts at most one
 * MessageThread. The thread reconnects in a loop, logs in with the token and polls for lines.
 * Server and token are static fields that onStartCommand overwrites and the thread reads.
 */
package com.android.gbox3;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

public class GMessageService extends Service {
	private MessageThread messageThread=null;
	private Intent messageIntent=null;
	private PendingIntent messagePendingIntent=null;
	private Notification messageNotification = null;
	private NotificationManager messageNotificationManager = null;

	static private String serverIp = "";
	static private int serverPort = 0;	    	    
	private Socket mSocket = null;
	private BufferedReader mBufferedReader = null;
	private PrintWriter mPrintWriter = null;
	private InputStreamReader isr = null;
	static private String token="";
	static private String act="";
	private int messageNotificationID=1000;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try
		{
			// A null intent makes this first read throw; the exception is only printed and the
			// rest of the setup is skipped.
			serverIp = intent.getStringExtra("svr");
			serverPort = intent.getIntExtra("port", 0);	  
			token = intent.getStringExtra("token");	
			act = intent.getStringExtra("act");
			messageNotification = new Notification();
			messageNotification.icon=intent.getIntExtra("icon", 0);
			messageNotification.tickerText = "\u65b0\u6d88\u606f";
			messageNotification.defaults = Notification.DEFAULT_SOUND;
			messageNotification.flags=Notification.FLAG_AUTO_CANCEL;
			messageNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			messageIntent = new Intent();
			messageIntent.setAction(act);
		
			messagePendingIntent = PendingIntent.getActivity(this,0, messageIntent, PendingIntent.FLAG_UPDATE_CURRENT); 	    
			messageNotification.contentIntent = messagePendingIntent;
			// Without a positive port no connection thread starts; a running thread is kept, and
			// takes the new server and token when it next connects.
			if(serverPort>0 && messageThread==null){
			messageThread=new MessageThread(); 
			messageThread.isRunning=true;
			messageThread.start();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		System.exit(0);
		super.onDestroy();
	}

	class MessageThread extends Thread
	{
		public boolean isRunning = true;

		public MessageThread(){super();}

		private void OnMsg(String text)
		{
			// Each message gets a new notification ID, so earlier notifications stay visible. The
			// text after 'm' is the notification's text.
			messageNotification.extras.putCharSequence(Notification.EXTRA_TEXT, text);
			messageNotificationManager.notify(messageNotificationID, messageNotification);
			messageNotificationID++;

		}

		@Override
		public void run()
		{		
			// Each pass waits 3 s, closes the previous connection's streams and socket, then opens
			// a new one. A failed connect or login send returns to the top, so retries come every
			// 3 s.
			while(isRunning)
			{
				try {
					Thread.sleep(1000*3);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				try{
					if (mBufferedReader != null) {
						mBufferedReader.close();
					} 

					if (mPrintWriter != null) {
						mPrintWriter.close();
					}

					if (mSocket != null){
						mSocket.close();
					}	

					Log.w("gbox3","connect rc "+  serverIp);
					mSocket = new Socket(serverIp, serverPort);
					isr = new InputStreamReader(mSocket.getInputStream(), "UTF-8");
					mBufferedReader = new BufferedReader(isr);
					mPrintWriter = new PrintWriter(mSocket.getOutputStream(), true);
				}catch(Exception e){
					Log.e("con err:", e.toString());
					continue;
				}
				//init login
				try
				{
					String s = "log "+token+"\r\n";
					mPrintWriter.print(s);
					mPrintWriter.flush();		
				}catch(Exception e){
					Log.e("send err:", e.toString());
					continue;
				}

				int tick =0;
				while(true)
				{
					try{
						// ready() keeps the loop out of a blocking readLine so idle seconds can be
						// counted; every received line resets tick.
						if(mBufferedReader.ready()){
							tick=0;
							String s = mBufferedReader.readLine();

							if(s!=null)
							{	     
								// Lines of 3 characters or fewer are dropped, and only lines
								// starting with 'm' notify, so "mabc" is the shortest message
								// shown.
								if(s.length()>3)
								{
									Log.i("msg", s);
									if(s.charAt(0)=='m')
									{
										OnMsg(s.substring(1));
									}
								}
							}
						}else{
							Thread.sleep(1000);
							tick++;
							if(tick>6*15)//reconnect after about 90 idle seconds
							{
								Log.e("tick err:", "idel to long "+tick);
								break;
							}
						}
					}catch(Exception e){
						// Any read or sleep exception ends the inner loop, and the outer loop
						// reconnects after its 3 s wait.
						Log.e("read err:", e.toString());
						   break;
						}
					}
				}
     }
		
}	
}
