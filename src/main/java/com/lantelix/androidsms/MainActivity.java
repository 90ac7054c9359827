/*
 * Relays messages between a Bluetooth RFCOMM link and SMS. The user turns Bluetooth on, lists
 * bonded devices or discovers nearby ones, then taps a name to connect. After a successful
 * connect, a dialog's Start button launches a background thread. Every 800 ms that thread posts a
 * step to the UI thread: the step reads "number/text" from the socket and sends it as an SMS. If
 * Global.SMSMerker is 1, the step then writes Global.INNUMBER and Global.INSMS back to the socket.
 * The field gtext holds the chosen device name, and both the bonded-device pass and the discovery
 * receiver match it. Sent messages build up in Global.messages, which the message screen displays.
 */
package com.lantelix.androidsms;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class MainActivity extends Activity implements View.OnClickListener {
	
		/**
		 * Service UUID passed to createRfcommSocketToServiceRecord in connect.
		 */
		private static final UUID MY_UUID = UUID
				.fromString("00001101-0000-1000-8000-00805f9b34fb");
		/**
		 * Created in datasend on the calling thread, which is the UI thread when the dialog button
		 * fires; Task posts through it so empfangen and sendBluetooth run there.
		 */
		private Handler handler;

		OutputStream mmOutputStream;
		InputStream mmInputStream;

		String msg="";			
		TextView help;
		String[] numtex;
		String sms;
		TextView messtext;
		
		private BluetoothSocket mmSocket;
		BluetoothDevice mmDevice;
		BluetoothDevice device;

		private ListView lv;
		private ListView leer;
		private BroadcastReceiver mReceiver;

		ArrayList<String> ArrayAdapter = new ArrayList<String>();
		
		/**
		 * Name of the device to connect to; the enable button resets it to three spaces, and a
		 * device is connected only when its name equals this value.
		 */
		String gtext="   ";
		String datat = "test";
		int enable = 1;
		byte test = 0;
		int zaehler = 0;
		/**
		 * Set by datasend so a second call starts no extra thread; Task keeps looping while it is
		 * true.
		 */
		boolean en = false;
		
		private static final int REQUEST_ENABLE_BT = 1;
		BluetoothSocket MACadresse;
		int a = 0;
		/**
		 * When 1, verbinden shows its "paired devices" toast and then clears it; the search button
		 * sets it to 0 so that toast stays hidden.
		 */
		char anz = 1;
		/**
		 * 1 while the message layout is on screen; doupdate writes to R.id.mess only then.
		 */
		char ifmessxml = 0;
		/**
		 * Becomes 1 in fenster after a connect, so homescreen shows "Connected" rather than
		 * "Disconnected".
		 */
		char ifBT = 0;

		
		/**
		 * Null on hardware without Bluetooth; unterstuetzt reports this and onClick then returns
		 * before any Bluetooth call.
		 */
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		
		@Override
		protected void onCreate(Bundle savedInstanceState) {			
			super.onCreate(savedInstanceState);
			// homescreen must run first because unterstuetzt looks up R.id.text in the layout it
			// sets.
			homescreen();
			unterstuetzt();
			statusbuttondis();
		}	
		
		public void homescreen() {
			// setContentView builds fresh views, so the button listeners are wired again on every
			// return to this screen.
			setContentView(R.layout.main);
			buttons();
			if (ifBT==0) {
				TextView txtView = (TextView) findViewById(R.id.text);
				txtView.setTextColor(Color.RED);
				txtView.setText("Disconnected");
			} else {
				text();
			}
		}
		
		@Override
		protected void onDestroy() {
			if (mReceiver != null) unregisterReceiver(mReceiver);
			super.onDestroy();
		}
		
		@SuppressLint("NewApi")
		public void statusbuttondis() {
			getActionBar().setHomeButtonEnabled(false);
			getActionBar().setDisplayHomeAsUpEnabled(false);
		}
		
		@SuppressLint("NewApi")
		public void statusbuttonen() {
			getActionBar().setHomeButtonEnabled(true);
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}	
		
		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			getMenuInflater().inflate(R.menu.main, menu);
			return super.onCreateOptionsMenu(menu);
		}
		
				private void unterstuetzt() {
					if (mBluetoothAdapter == null) {
						TextView txtView = (TextView) findViewById(R.id.text);
						txtView.setTextColor(Color.RED);
						txtView.setText("Sorry, your device has no Bluetooth");
						
						CharSequence text = "Sorry, your device has no Bluetooth";
						int duration = Toast.LENGTH_LONG;
						Toast toast = Toast.makeText(getApplicationContext(), text,duration);
						toast.show();					
					}

				}
				
				private void buttons() {
					Button button = (Button) findViewById(R.id.akti);
					button.setOnClickListener(this);
					
					Button bltverbinden = (Button) findViewById(R.id.BTverbinden);
					bltverbinden.setOnClickListener(this);
					
					Button such = (Button) findViewById(R.id.suchen);
					such.setOnClickListener(this);
			
					Button dis = (Button) findViewById(R.id.disable);
					dis.setOnClickListener(this);		
				}
				
				public void onClick(View v) {
					// The ad loads on the first click of any button, even on a device without
					// Bluetooth, because this runs before the null-adapter check.
					ShowAD();
					if (mBluetoothAdapter == null) return;
				
					if (v.getId() == R.id.akti ) {			
					gtext="   ";
					bluetoothaktivieren();
					}
				
					if (v.getId() == R.id.BTverbinden ) {
					anz = 1;
					verbinden();
					}
					
					if (v.getId() == R.id.suchen ) {
					anz = 0;
					suchen();
					}
					
					if (v.getId() == R.id.disable ) {
					disable();
					}
			}
					
		private void text() {
				TextView txtView = (TextView) findViewById(R.id.text);
				txtView.setTextColor(Color.GREEN);
				txtView.setText("Connected");
			}
				
			private void SMSsend() {
				SmsManager smsManager = SmsManager.getDefault();
				smsManager.sendTextMessage(numtex[0], null, numtex[1], null, null);
				// Each sent text is logged as "you: <text>" on its own line, then shown at once if
				// the message screen is open.
				Global.messages=Global.messages  + "you: " + numtex[1]+ "\n";
				doupdate();
				}
			
				private void bluetoothaktivieren() {
					// The request and toast happen only when Bluetooth is currently off.
					if (!mBluetoothAdapter.isEnabled()) {
						mBluetoothAdapter.enable();
						CharSequence text = "Bluetooth enabled";
						int duration = Toast.LENGTH_LONG;
						Toast toast = Toast.makeText(getApplicationContext(), text,duration);
						toast.show();
					}
				}
			
				public void onActivityResult(int requestCode, int resultCode,Intent data) {

				}
				
				public void verbinden() {

					lv = (ListView) findViewById(R.id.listView);
					List<String> arrayview = new ArrayList<String>();
					

					// Each bonded device with a name is listed; the device whose name equals gtext
					// gets connected. For example, tapping "Box1" sets gtext to "Box1", and this
					// loop then connects the bonded device with that name.
					Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
					if (pairedDevices.size() > 0) {
						for (BluetoothDevice device : pairedDevices) {
							if (device.getName() != null) arrayview.add(device.getName());
					
							if(gtext.equals(device.getName())){
							mmDevice = device;
							
							
							try {
								connect();
								
								
							} catch (IOException e) {
								// A failed connect is only printed, and the loop goes on with the
								// remaining devices.
								e.printStackTrace();
							}
							}
						 
						// The adapter is rebuilt and set on every iteration, so the list ends up
						// holding all names collected so far.
						ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1, arrayview);
						lv.setAdapter(arrayAdapter);
	
				}
					
					// Runs only when at least one bonded device exists; list wires the taps so a
					// chosen name can be connected.
					list();
					if (anz == 1){
						anz = 0;
					CharSequence text = "List of paired devices:";
					int duration = Toast.LENGTH_LONG;
					Toast toast = Toast.makeText(getApplicationContext(), text,duration);
					toast.show();
					}
					
				}
			}
			
			public void list(){
						ListView lv = (ListView) findViewById(R.id.listView);
						lv.setBackgroundColor(Color.WHITE);
						lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							public void onItemClick(android.widget.AdapterView<?> myAdapter,android.view.View myView, int myItemInt,long mylng) {
							// The tapped name becomes gtext; verbinden then scans the bonded
							// devices for it, and loeschen empties the list afterwards.
							String selectedFromList = (String) (lv.getItemAtPosition(myItemInt));

							gtext = selectedFromList;
							verbinden();
							loeschen();
							}
							});
						}
					
			/**
			 * Clears the device list by giving it an adapter over an empty list.
			 */
			public void loeschen(){
				leer = (ListView) findViewById(R.id.listView);
				List<String> arrayview = new ArrayList<String>();
				
				ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1, arrayview);
				leer.setAdapter(arrayAdapter);
			}

			

			private void suchen() {
				CharSequence text2 = "Please wait...";
				int duration2 = Toast.LENGTH_LONG;
				Toast toast2 = Toast.makeText(getApplicationContext(), text2,duration2);
				toast2.show();

				loeschen();

				// Results arrive as ACTION_FOUND broadcasts; the previous receiver is unregistered
				// first so that only one is ever registered, and onDestroy can release it.
				mBluetoothAdapter.startDiscovery();
				
				lv = (ListView) findViewById(R.id.listView);
								lv.setBackgroundColor(Color.WHITE);
				List<String> arrayview = new ArrayList<String>();
			
				   final ArrayAdapter<String> arrayAdapter2 = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, arrayview);
				if (mReceiver != null) unregisterReceiver(mReceiver);
				mReceiver = new BroadcastReceiver() {
		            public void onReceive(Context context, Intent intent) {
		                String action = intent.getAction();
		                if (BluetoothDevice.ACTION_FOUND.equals(action)) {
		                    BluetoothDevice device2 = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		                
		        
		                    lv.setAdapter(arrayAdapter2);
		                    // Each found device with a name is appended; if that name equals
		                    // gtext, the receiver connects to it straight away.
		                    if (device2.getName() != null) arrayAdapter2.add(device2.getName());

							// discovered devices may report no name
							if(device2.getName() != null && device2.getName().equals(gtext)){
								mmDevice = device2;
								
								
								try {
									connect();
									
									
								} catch (IOException e) {
									e.printStackTrace();
								}
							 
					
							}								                            		                            		
								
							
		                }		
		                // Runs for every found device, so the tap listener is reattached and the
		                // toast is shown again for each one.
		                list();
		                CharSequence text = "found devices:";
						int duration = Toast.LENGTH_LONG;
						Toast toast = Toast.makeText(getApplicationContext(), text,duration);
						toast.show();
					}
		            };
		        
			IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
			registerReceiver(mReceiver, filter);					
										
		}
		
		private void disable() {
			if (mBluetoothAdapter.isEnabled()) {
				mBluetoothAdapter.disable();
				CharSequence text = "Bluetooth disabled";
				int duration = Toast.LENGTH_LONG;
				Toast toast = Toast.makeText(getApplicationContext(), text,duration);
				toast.show();
				TextView txtView = (TextView) findViewById(R.id.text);
				txtView.setTextColor(Color.RED);
				txtView.setText("Disconnected");
			}
		}
		
		public void connect() throws IOException{
			
			// Discovery is cancelled before connect() because the connection is made while it may
			// still be running. On failure the socket is closed and the IOException goes back to
			// the caller, which prints it. On success the two streams are stored, the list is
			// cleared and the start dialog opens.
			mmSocket = mmDevice.createRfcommSocketToServiceRecord(MY_UUID);
			mBluetoothAdapter.cancelDiscovery();
			try {
				mmSocket.connect();
			} catch (IOException e) {
				mmSocket.close();
				throw e;
			}

			mmOutputStream = mmSocket.getOutputStream();
			mmInputStream = mmSocket.getInputStream();
			loeschen();
			fenster();
			
		}
		
		
		public void datasend(){
				if (en) return;
				en = true;

				handler = new Handler();
				new Thread(new Task()).start();
				

			
		}

		// incoming data has the form "number/text"
		public void empfangen(){
			// Reads at most 1024 bytes in one call, and only if data is already available; each
			// byte becomes one char. The limit of 2 keeps any later slashes in the text:
			// "0123/hi/you" gives number "0123" and text "hi/you". Any exception is swallowed, for
			// example input with no "/" leaves numtex with a single element, so the poll loop
			// keeps running.
			byte[] buffer = new byte[1024];
			msg="";
			try {
			    if (mmInputStream.available() > 0) {
			        int laenge = mmInputStream.read(buffer);
			        for (int i = 0; i < laenge; i++) {
				        msg=msg+(char)buffer[i];
			        }
					numtex = msg.split("/", 2);
					SMSsend();

			    }
			      
			} catch (Exception io) {
			}
			
			
		}

		public void fenster(){
				text();
				ifBT = 1;
				// Nothing is read or sent until the user presses Start, which calls datasend.
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

			alertDialogBuilder.setMessage("The App works as well when:\n" +
						"\u2022" + " You turn off the screen.\n" +
						"\u2022" + " You leave the App.\n"
						)
				.setPositiveButton("Start",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
					
					 datasend();
					 
			}
			});
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
			
		}

		public void bewerten(){
		    try {
		    	// Tries the store app's URI first and falls back to the web page when no activity
		    	// can handle it.
		    	startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=com.lantelix.androidsms")));
		    } catch (ActivityNotFoundException anfe) {
		        startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://play.google.com/store/apps/details?id=com.lantelix.androidsms")));
		    }			
		}
		
		public void messagexml(){
			setContentView(R.layout.message);
			ifmessxml = 1;
			doupdate();
		}
		public void doupdate() {
			if (ifmessxml==1 && Global.messages!="") {
			
			messtext = (TextView) findViewById(R.id.mess);
			messtext.setTextColor(Color.WHITE);
			messtext.setText(Global.messages);
			}
		}
		
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			// Home goes back to the main layout and hides the up arrow; the message and help
			// screens show it.
			boolean handled = true;
				switch (item.getItemId()) {
					case android.R.id.home:
					ifmessxml = 0;
					homescreen();
					statusbuttondis();
					break;
					
					case R.id.message:
					messagexml();
					statusbuttonen();
					break;
					
					case R.id.help:
					helptext();
					statusbuttonen();
					break;

					case R.id.rate:
					bewerten();
					break;
					
					default:
					handled = super.onOptionsItemSelected(item);
			}
			return handled;
		}
	
		public void helptext(){
			setContentView(R.layout.help);
		}

		public void sendBluetooth() {
			// The flag is cleared before the write, so each pending message goes out once; the
			// number and text are joined by a newline and encoded with the default charset.
			if (Global.SMSMerker==1) {
			Global.SMSMerker = '\0';
			byte[] bytes = (Global.INNUMBER+ "\n" + Global.INSMS).getBytes();
			try {
				mmOutputStream.write(bytes);
			} catch (IOException e) {
				e.printStackTrace();
			}
			doupdate();
			}
		}
		
			int isadshown=0;

			private AdView mAdView;
			AdRequest adRequest;
				  
				void ShowAD(){
					// isadshown makes sure only one ad request is ever made.
					if(isadshown==0){
					mAdView = (AdView) findViewById(R.id.adView);
					adRequest = new AdRequest.Builder().build();
					mAdView.loadAd(adRequest);

					isadshown=1;
					}
				}
		
	    /**
	     * Polls every 800 ms while en is true; only the sleep happens on this thread, and the
	     * socket reads and writes run on the handler's thread.
	     */
	    class Task implements Runnable {
	        public void run() {
	            while (en) {
	                handler.post(new Runnable() {
	               	@SuppressLint("NewApi")
					@Override
	                    public void run() {
	                    	empfangen();
	                    	sendBluetooth();
	                    }
	                });
	                try {
	                    Thread.sleep(800);
	                } catch (InterruptedException e) {
	                    e.printStackTrace();
	                }
	            }
	        }
	    }

}
