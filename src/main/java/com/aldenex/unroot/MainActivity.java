/*
 * Copies the bundled assets into the app's data directory and, once the user confirms, drives a
 * root shell that strips superuser binaries and apps from the device and then reboots it. A tap on
 * the button runs copyAssets and then unrootClicked, in that order, so the per-ABI helper binary
 * is on disk before any shell line copies it. unrootClicked starts su and has it write the
 * ro.secure property to external storage. It reads that value back into the static secureValue,
 * then either stops or sends a long fixed list of mount, rm, pm and reboot lines to the shell's
 * standard input. The code never reads the shell's output or exit status, so a failed command
 * shows no sign in the app.
 */
package com.aldenex.unroot;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class MainActivity  extends Activity {
	
	 /**
	  * Set in addListenerOnBtnUnroot and null until onCreate has called it.
	  */
	 Button button;
	 /**
	  * The ABI string is used as a file name, so "armeabi" makes the shell read
	  * /data/data/com.aldenex.unroot/armeabi.
	  */
	 String cpuType = android.os.Build.CPU_ABI2;
	 /**
	  * Holds the joined ro.secure output read back from the shell; it is reset to "" each time Yes
	  * is pressed, so an earlier run's value cannot carry over.
	  */
	 public static String secureValue;
	


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set first, because findViewById in addListenerOnBtnUnroot looks up
		// btnUnroot in this layout and would return null without it.
		setContentView(R.layout.main);
		addListenerOnBtnUnroot();
		
	}

    // Begin work to extract the bundled assets into the app data directory
	
	public void copyAssets() {
	    AssetManager assetManager = getAssets();
	    String[] files = null;
	    try {
	        // Lists only the top level of the asset root, and each name found is written under the
	        // same name in the data directory.
	        files = assetManager.list("");
	    } catch (IOException e) {
	    }
	    // Each file has its own try block, so an IOException on one asset skips that file and the
	    // loop goes on to the next.
	    for(String filename : files) {
	        try {
	          InputStream in = assetManager.open(filename);
	          // The shell commands use the same literal /data/data/com.aldenex.unroot path, so
	          // this path and the package name must agree.
	          OutputStream out = new FileOutputStream("/data/data/" + getPackageName() + "/" + filename);
	          copyFile(in, out);
	          in.close();
	          out.flush();
	          out.close();
	        } catch(IOException e) {
	        }       
	    }
	}
	/**
	 * Copies in 1024-byte chunks and writes only the count actually read; a 2500-byte asset goes
	 * out as 1024, 1024 and 452 bytes, then read returns -1 and the loop ends. Neither stream is
	 * closed here, so the caller must close both.
	 */
	private void copyFile(InputStream in, OutputStream out) throws IOException {
	    byte[] buffer = new byte[1024];
	    int read;
	    while((read = in.read(buffer)) != -1){
	      out.write(buffer, 0, read);
	    }
	}
	
	
	// End extraction work
	
	
	// Below capture click action

	public void addListenerOnBtnUnroot() {

		button = findViewById(R.id.btnUnroot);

		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// copyAssets runs on every tap, before the dialog opens, so the ABI-named helper
				// is already extracted when the shell's cat lines read it.
				copyAssets();
				unrootClicked();
				
			}

		});

	}
	
	/**
	 * Reads a whole file through convertStreamToString and closes the stream only after a
	 * successful read.
	 */
	public static String getStringFromFile (String filePath) throws Exception {
	    FileInputStream fin = new FileInputStream(filePath);
	    String ret = convertStreamToString(fin);
	    //Make sure you close all streams.
	    fin.close();        
	    return ret;
	}
	
	public static String convertStreamToString(InputStream is) throws Exception {
	    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	    StringBuilder sb = new StringBuilder();
	    String line = null;
	    while ((line = reader.readLine()) != null) {
	      // Each line, the last included, gets a trailing newline, so a file holding "0" comes
	      // back as "0\n", unlike the joined read in unrootClicked.
	      sb.append(line).append("\n");
	    }
	    return sb.toString();
	}
	
	public void unrootClicked() {
		
		
		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
		alertbox.setMessage("Are you sure you want to Unroot? This is permanent!");
		alertbox.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Toast.makeText(
						MainActivity.this,
						"Please allow Root Access now. If you cannot allow access, your device is most likely not Rooted. ",
						Toast.LENGTH_LONG).show();
				try {
					// If the device has no su binary, exec throws IOException, which falls to the
					// outermost catch, and no command is sent.
					Process p = Runtime.getRuntime().exec("su");
					DataOutputStream os = new DataOutputStream(p
							.getOutputStream());
					// The redirect is done by the root shell, so the file is created with that
					// shell's permissions on external storage.
					String svToSdcard = "getprop ro.secure > "+Environment.getExternalStorageDirectory()+"/LinkFile.txt";
					os.writeBytes(svToSdcard + "\n");
					os.flush();
					// Built from the same directory and name as the redirect target so the reader
					// opens the file the shell wrote.
					File upfile =  new File(Environment.getExternalStorageDirectory()+"/LinkFile.txt");
					
					// Read back the ro.secure value written by the root shell
					// Lines are joined with no separator, so a one-line value "0" stays "0"
					// for the exact match below. A missing file reads as empty.
					secureValue = "";
					try {
						   BufferedReader br = new BufferedReader(new FileReader(upfile));
						   String line;
						   try {
							    
							   while ((line = br.readLine()) != null) {
							       secureValue = secureValue + line;
							
							   }
						 } finally {
							    try {
							        br.close();
							        System.out.print(secureValue);
							    } catch (Exception e) {
							    }
							}
						}catch (Exception e) {
							}
					
				try {	
					
					// ro.secure of 0 means the boot image has been modified
					// contentEquals needs an exact match; an empty file or any extra characters
					// skip this branch.
					if (secureValue.contentEquals("0")) {
					
					Toast.makeText(
							MainActivity.this,
							"This device has a modified boot.img and cannot be fully unrooted. Please Google for exact directions to fully factory restore your device.",
							Toast.LENGTH_LONG).show();	
							// Closing stdin ends the root session before any remount or removal
							// line has been sent.
							finish();
							os.close();
							return;
					}
					
					
					
					
					// Several remount forms are tried, each as its own line to the same shell; one
					// that fails only prints an error, and the shell moves on to the next.
					String mount = "mount -o remount,rw /system";
					String mountYaffs2 = "mount -o remount,rw -t yaffs2 /dev/block/system /system";
					String mountExt3 = "mount -o remount,rw -t ext3 /dev/block/system /system";
					String mountExt4 = "mount -o remount,rw -t ext4 /dev/block/system /system";
					String mountBusybox = "/data/data/com.aldenex.unroot/busybox mount -o remount,rw /system";
					String processSuperuserSys = "rm /system/app/Superuser*";
					String processSuperuserData = "rm /data/app/Superuser*";
					String processChainsDD = "rm /data/app/com.noshufou.android.su*";
					String processChainsDD0 = "/data/data/com.aldenex.unroot/busybox rm /data/app/com.noshufou.android.su*";
					String processChainsDD1 = "pm uninstall com.noshufou.android.su";
					String processChainsDD2 = "rm /system/app/com.noshufou.android.su*";
					String processChainsDD3 = "/data/data/com.aldenex.unroot/busybox rm /system/app/com.noshufou.android.su*";
					// pm path prints a line like "package:/data/app/x.apk"; the sed below rewrites
					// it to "rm /data/app/x.apk", and after chmod 700 the file itself is run as a
					// one-line script that deletes the located package.
					String processFindPackageChainsDD = "pm path com.noshufou.android.su > /data/data/com.aldenex.unroot/packageDD";
					String parseDD = "/system/usr/busybox sed -i 's/package:/rm /' /data/data/com.aldenex.unroot/packageDD";
					String processKoush = "rm /data/app/com.koushikdutta.superuser*";
					String processKoush0 = "/data/data/com.aldenex.unroot/busybox rm /data/app/com.koushikdutta.superuser*";
					String processKoush1 = "pm uninstall com.koushikdutta.superuser";
					String processKoush2 = "rm /system/app/com.koushikdutta.superuser*";
					String processKoush3 = "/data/data/com.aldenex.unroot/busybox rm system/app/com.koushikdutta.superuser*";
					String processFindPackageKoush = "pm path com.koushikdutta.superuser  > /data/data/com.aldenex.unroot/packageK";
					String parseK = "/system/usr/busybox sed -i 's/package:/rm /' /data/data/com.aldenex.unroot/packageK";
					String processChainfire = "rm /data/app/eu.chainfire.supersu*";
					String processChainfire0 = "/data/data/com.aldenex.unroot/busybox rm /data/app/eu.chainfire.supersu*";
					String processChainfire1 = "pm uninstall eu.chainfire.supersu";
					String processChainfire2 = "rm /system/app/eu.chainfire.supersu*";
					String processChainfire3 = "/data/data/com.aldenex.unroot/busybox rm /system/app/eu.chainfire.supersu*";
					String processFindPackageChainfire = "pm path eu.chainfire.supersu > /data/data/com.aldenex.unroot/packageCF";
					String parseCF = "/system/usr/busybox sed -i 's/package:/rm /' /data/data/com.aldenex.unroot/packageCF";
					String permDD = "chmod 700 /data/data/com.aldenex.unroot/packageDD"; 
					String permK = "chmod 700 /data/data/com.aldenex.unroot/packageK"; 
					String permCF = "chmod 700 /data/data/com.aldenex.unroot/packageCF"; 
					String processBaconB = "/data/data/com.aldenex.unroot/busybox rm /system/bacon";
					String processBinB = "/data/data/com.aldenex.unroot/busybox rm /system/bin/su";
					String processXBinB = "/data/data/com.aldenex.unroot/busybox rm /system/xbin/su";
					String processBackup1B = "/data/data/com.aldenex.unroot/busybox rm /system/su-backup";
					String processBackup2B = "/data/data/com.aldenex.unroot/busybox rm /system/usr/we-need-root/su-backup";
					String processBackup3B = "/data/data/com.aldenex.unroot/busybox rm /system/bin/hmrp";
					String processBackup4B = "/data/data/com.aldenex.unroot/busybox rm /system/bin/hmrh";
					String processBackup5B = "/data/data/com.aldenex.unroot/busybox rm /system/bin/amphoras";
					String processBacon = "rm /system/bacon";
					String processBin = "rm /system/bin/su";
					String processXBin = "rm /system/xbin/su";
					String processBackup1 = "rm /system/su-backup";
					String processBackup2 = "rm /system/usr/we-need-root/su-backup";
					String processBackup3 = "rm /system/bin/hmrp";
					String processBackup4 = "rm /system/bin/hmrh";
					String processBackup5 = "rm /system/bin/amphoras";
					String reboot = "reboot";
					// cpuType picks which extracted asset becomes the helper; cat writes its bytes
					// into a new file named busybox, and chmod then makes it executable.
					String moveBusybox = "cat /data/data/com.aldenex.unroot/" +cpuType+" > /data/data/com.aldenex.unroot/busybox";
					String moveBusybox2 = "cat /data/data/com.aldenex.unroot/" +cpuType+" > /system/usr/busybox";
					String permBusybox = "chmod 700 /data/data/com.aldenex.unroot/busybox";
					String permBusybox2 = "chmod 755 /system/usr/busybox";
					String bbReboot = "/system/usr/busybox reboot";
					String cleanUp = "rm /data/data/com.aldenex.unroot/package*";
					String cleanUp1 = "rm /system/usr/busybox";
					String cleanUp2 = "rm /data/data/com.aldenex.unroot/busybox";
					// The helper is copied and made executable before mountBusybox, because that
					// line runs it.
					os.writeBytes(moveBusybox + "\n");
					os.writeBytes(permBusybox + "\n");
					os.writeBytes(mountYaffs2 + "\n");
					os.writeBytes(mountExt3 + "\n");
					os.writeBytes(mountExt4 + "\n");
					os.writeBytes(mount + "\n");
					os.writeBytes(mountBusybox + "\n");
					// This copy goes under /system, so it must follow the remount attempts; the
					// sed lines call /system/usr/busybox, so it and permBusybox2 must come before
					// them.
					os.writeBytes(moveBusybox2 + "\n");
					os.writeBytes(permBusybox2 + "\n");
					os.writeBytes(processSuperuserSys + "\n");
					os.writeBytes(processSuperuserData + "\n");
					os.writeBytes(processFindPackageChainsDD + "\n");
					os.writeBytes(parseDD + "\n");
					os.writeBytes(processChainsDD + "\n");
					os.writeBytes(processChainsDD0 + "\n");
					os.writeBytes(processChainsDD1 + "\n");
					os.writeBytes(processChainsDD2 + "\n");
					os.writeBytes(processChainsDD3 + "\n");
					os.writeBytes(permDD + "\n");
					// Running the rewritten packageDD file executes its rm line; packageK and
					// packageCF below are handled the same way.
					os.writeBytes("/data/data/com.aldenex.unroot/packageDD" + "\n");
					os.writeBytes(processFindPackageKoush + "\n");
					os.writeBytes(parseK + "\n");
					os.writeBytes(processKoush + "\n");
					os.writeBytes(processKoush0 + "\n");
					os.writeBytes(processKoush1 + "\n");
					os.writeBytes(processKoush2 + "\n");
					os.writeBytes(processKoush3 + "\n");
					os.writeBytes(permK + "\n");
					os.writeBytes("/data/data/com.aldenex.unroot/packageK" + "\n");
					os.writeBytes(processFindPackageChainfire + "\n");
					os.writeBytes(parseCF + "\n");
					os.writeBytes(processChainfire + "\n");
					os.writeBytes(processChainfire0 + "\n");
					os.writeBytes(processChainfire1 + "\n");
					os.writeBytes(processChainfire2 + "\n");
					os.writeBytes(processChainfire3 + "\n");
					os.writeBytes(permCF + "\n");
					os.writeBytes("/data/data/com.aldenex.unroot/packageCF" + "\n");
					// Each target is removed twice, first with the shell's rm and then with the
					// helper's rm; if the first succeeds, the second only reports a missing file.
					os.writeBytes(processBacon + "\n");
					os.writeBytes(processBin + "\n");
					os.writeBytes(processXBin + "\n");
					os.writeBytes(processBackup1 + "\n");
					os.writeBytes(processBackup2 + "\n");
					os.writeBytes(processBackup3 + "\n");
					os.writeBytes(processBackup4 + "\n");
					os.writeBytes(processBackup5 + "\n");
					os.writeBytes(processBaconB + "\n");
					os.writeBytes(processBinB + "\n");
					os.writeBytes(processXBinB + "\n");
					os.writeBytes(processBackup1B + "\n");
					os.writeBytes(processBackup2B + "\n");
					os.writeBytes(processBackup3B + "\n");
					os.writeBytes(processBackup4B + "\n");
					os.writeBytes(processBackup5B + "\n");
					
					// These toasts appear while the lines are still being written, since nothing
					// here waits for the shell to finish.
					Toast.makeText(MainActivity.this,
									"Root Access will be removed when the device reboots.",
									Toast.LENGTH_LONG).show();
					Toast.makeText(MainActivity.this,
									"Please wait :)",
									Toast.LENGTH_LONG).show();
					// The cleanup lines remove the package scripts and both helper copies; the
					// last reboot does not use the helper, because the helper has been deleted by
					// then.
					os.writeBytes(bbReboot + "\n");
					os.writeBytes(cleanUp + "\n");
					os.writeBytes(cleanUp1 + "\n");
					os.writeBytes(cleanUp2 + "\n");
					os.writeBytes(reboot + "\n");
					// flush pushes the buffered lines to the su process, and close ends its
					// standard input so the shell exits after the last line.
					os.flush();
					os.close();

				} 
				catch (IOException e) {
				}

				} catch (IOException e) {
				} catch (Exception e) {
					// Catches failures outside the command block, such as exec failing to start
					// su; only this handler prints a stack trace.
					e.printStackTrace();
				}
				}

			
		});

		// No finishes the activity without starting su; assets already copied by copyAssets stay
		// in the data directory.
		alertbox.setNegativeButton("No", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Toast.makeText(getApplicationContext(),
						"Will not Unroot. Exiting app.", Toast.LENGTH_LONG)
						.show();

				finish();
			}

		});
		alertbox.show();

	}

}
