/*
 * Implements a Cordova plugin through which the web layer can copy a bundled asset to a file path,
 * test whether a path exists, test whether certain fixed apps are installed (launching some of
 * them), and read storage-permission status. Requests enter through execute, which stores the
 * action, arguments and callback in fields and then checks storage permissions. If the check
 * fails, it asks Android for the permissions, and onRequestPermissionResult later replays the
 * stored action from those fields. Handlers reply with JSON objects that use "S" and "F" for yes
 * and no, and whose errors carry a status ordinal plus a message.
 */
package com.hu1.cordova.h1FileUtil;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class H1FileUtil extends CordovaPlugin {

    /**
     * These three fields hold the latest request so that the permission callback can replay it. A
     * later execute call overwrites them, so only the most recent pending action is replayed.
     */
    public CallbackContext callbackContext;
    public JSONArray args;
    public String action;
    
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionResult.
     */
    public static final int SAVE_TO_DB_SEC = 1;
    /**
     * Sent as the error payload when any requested permission is denied.
     */
    public static final int PERMISSION_DENIED_ERROR = 20;
    
    /**
     * Both storage permissions are always checked and requested together.
     */
    protected static final String [] permissions = { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };
    
	@Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		// Saved before the permission check because onRequestPermissionResult has no other way to
		// reach this request's callback.
		this.callbackContext = callbackContext;

		this.action = action;
		this.args = args;

		try {
			
			if( checkPermission() )
	        {
			    // Action names are compared exactly and are case-sensitive.
			    if (action.equals("copyfile")) {
				    copyfile(args, callbackContext);
				} else if (action.equals("existfile")) {
					existfile(args, callbackContext);
				} else if (action.equals("isinstalled")) {
					isinstalled(args, callbackContext);
				} else if (action.equals("isSavePermission")) {
					savePermissions(args, callbackContext);
				}
			    
		        return true;
	        }
	        else
	        {
	            // request permissions
	            PermissionHelper.requestPermissions(this, SAVE_TO_DB_SEC, permissions);
	            // Returning true keeps the callback open; the stored action runs later from
	            // onRequestPermissionResult.
	            return true;
	        }

		} catch(Exception	ex){
			ex.printStackTrace();
			
			JSONObject	error = new JSONObject();
			
			// Status is the ordinal of the PluginResult.Status value, the same scheme every
			// handler uses for its error objects.
			error.put("status",	PluginResult.Status.INVALID_ACTION.ordinal());
			error.put("message", "Invalid action");
			
			callbackContext.error(error);
			
			return false;    	
		}
    }
	

	@Override
	public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException
	{
		// A single denied entry ends processing with PERMISSION_DENIED_ERROR, and the stored
		// action is not run; an empty grantResults array passes the loop.
		for(int r:grantResults)
		{
			if(r == PackageManager.PERMISSION_DENIED) 
			{
                this.callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, PERMISSION_DENIED_ERROR));
				return;
			}
		}
		switch(requestCode)
		{
			case SAVE_TO_DB_SEC:
			// Replays the action saved by execute with the arguments and callback saved alongside
			// it.
			if (action.equals("copyfile")) {
			    copyfile(args, callbackContext);
			} else if (action.equals("copyfile")) {
				copyfile(args, callbackContext);
			} else if (action.equals("existfile")) {
				existfile(args, callbackContext);
			} else if (action.equals("isinstalled")) {
				isinstalled(args, callbackContext);
			} else if (action.equals("isSavePermission")) {
				savePermissions(args, callbackContext);
			}
            break;
		}
	}
	
	private Boolean checkPermission()
    {
        // Both permissions must already be held for result to stay true.
        boolean result = PermissionHelper.hasPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        result = result && PermissionHelper.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        
        if(!result)
        {
            // only report missing permission when the manifest declares WRITE_EXTERNAL_STORAGE
            result = true;
            try
            {
                PackageManager packageManager = cordova.getActivity().getPackageManager();
                PackageInfo packageInfo = packageManager.getPackageInfo(cordova.getActivity().getPackageName(), PackageManager.GET_PERMISSIONS);
                String[] permissionsInPackage = packageInfo.requestedPermissions;
                if (permissionsInPackage != null)
                {
                    for (String permission : permissionsInPackage)
                    {
                        if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                        {
                            // The method reports false only when permissions are missing and the
                            // manifest declares WRITE_EXTERNAL_STORAGE. For example, with
                            // permissions missing and no such declaration, it returns true.
                            result = false;
                            break;
                        }
                    }
                }
            }
            catch (PackageManager.NameNotFoundException e)
            {
                // If the app's own package info cannot be found, the method reports the
                // permissions as available.
                result = true;
            }
        }
        
        return result;
    }

	/**
	 * The path comes from the "file" key of the argument at index 1. The reply is {"exist":"S"} or
	 * {"exist":"F"} according to File.exists. If the array has fewer than two elements,
	 * getJSONObject throws, and the catch below turns that into an error reply.
	 */
	private void existfile(final JSONArray data, final CallbackContext callbackContext) throws JSONException {
		String file = null;

		JSONObject result = new JSONObject();

		try {
			JSONObject option = data.getJSONObject(1);

			if (option.has("file")) {
				file = option.getString("file");
			}

			if (file == null) {
				JSONObject error = new JSONObject();

				error.put("status",	PluginResult.Status.ERROR.ordinal());
				error.put("message", "check file is empty");

				callbackContext.error(error);

				return;
			}

			File savedirFile = new File(file);

			if (savedirFile.exists() == true) {
				result.put("exist", "S");
			} else {
				result.put("exist", "F");
			}

			callbackContext.success(result);
		} catch (Exception ex) {
			ex.printStackTrace();

			JSONObject error = new JSONObject();

			error.put("status",	PluginResult.Status.ERROR.ordinal());
			error.put("message", ex.getMessage());

			callbackContext.error(error);
		}
	}
	
	/**
	 * Maps the language code in the "language" key to a fixed package name and replies
	 * {"installed":"S"} or "F". For KR, EN, JP and CH it also brings the found app forward.
	 * "Layer" and "map" are only checked. Any other code leaves isInstalled false, so the reply is
	 * "F".
	 */
	private void isinstalled(final JSONArray data, final CallbackContext callbackContext) throws JSONException {
        String language = null;
        
        try {
            JSONObject option = data.getJSONObject(1);
        
            if (option.has("language")) {
                language = option.getString("language");
            }
    
            if (language == null) {
                JSONObject error = new JSONObject();
                
                error.put("status", PluginResult.Status.ERROR.ordinal());
                error.put("message", "language is empty");
                
                callbackContext.error(error);
            } else {
            	boolean isInstalled = false;
            	
            	if (language.equals("KR")) {
					isInstalled = isPackageInstalled(cordova.getActivity().getApplicationContext(), "com.hu1.daegutour");
					if (isInstalled) {
						Intent LaunchIntent = cordova.getActivity().getPackageManager()
								.getLaunchIntentForPackage("com.hu1.daegutour");
						// REORDER_TO_FRONT brings an already running instance of the launched
						// activity to the front instead of stacking a new one.
						LaunchIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						cordova.getActivity().startActivity(LaunchIntent);
					}
				}
				if (language.equals("EN")) {
					isInstalled = isPackageInstalled(cordova.getActivity().getApplicationContext(),
							"com.hu1.daegutour_EN");
					if (isInstalled) {
						Intent LaunchIntent = cordova.getActivity().getPackageManager()
								.getLaunchIntentForPackage("com.hu1.daegutour_EN");
						LaunchIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						cordova.getActivity().startActivity(LaunchIntent);
					}
				}
				if (language.equals("JP")) {
					isInstalled = isPackageInstalled(cordova.getActivity().getApplicationContext(),
							"com.hu1.daegutour_JP");
					if (isInstalled) {
						Intent LaunchIntent = cordova.getActivity().getPackageManager()
								.getLaunchIntentForPackage("com.hu1.daegutour_JP");
						LaunchIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						cordova.getActivity().startActivity(LaunchIntent);
					}
				}
				if (language.equals("CH")) {
					isInstalled = isPackageInstalled(cordova.getActivity().getApplicationContext(),
							"com.hu1.daegutour_CH");
					if (isInstalled) {
						Intent LaunchIntent = cordova.getActivity().getPackageManager()
								.getLaunchIntentForPackage("com.hu1.daegutour_CH");
						LaunchIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						cordova.getActivity().startActivity(LaunchIntent);
					}
				}

				// These later checks are separate ifs, but the codes are distinct, so at most one
				// branch sets isInstalled.
				if (language.equals("Layer")) {
					isInstalled = isPackageInstalled(cordova.getActivity().getApplicationContext(), "com.layar");
				}
				
				if (language.equals("map")) {
					isInstalled = isPackageInstalled(cordova.getActivity().getApplicationContext(), "net.daum.android.map");
				}
				
				JSONObject rst = new JSONObject();
				if (isInstalled == true) {
					rst.put("installed", "S");
				} else {
					rst.put("installed", "F");
				}
				
				callbackContext.success(rst);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            
            JSONObject error = new JSONObject();
            
            error.put("status",	PluginResult.Status.ERROR.ordinal());
            error.put("message", ex.getMessage());
            
            callbackContext.error(error);
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, so reaching
     * the return means it is installed. The method is static, so it needs only a Context, not a
     * plugin instance.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
            try {
                    context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
                
                    return true;
            } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
            }

            return false;
    }

	/**
	 * Reads an asset path from "src" and a file path from "dest" in the argument at index 1. It
	 * creates the destination's parent directories, removes any existing file, then streams the
	 * asset into the destination. src is checked before dest, so when both are missing only the
	 * src error is sent.
	 */
	private void copyfile(final JSONArray data, final CallbackContext callbackContext) throws JSONException {
		String src = null;
		String dest = null;
		OutputStream out = null;
		InputStream in = null;

		try {
			JSONObject option = data.getJSONObject(1);

			if (option.has("src")) {
				src = option.getString("src");
			}

			if (src == null) {
				JSONObject error = new JSONObject();

				error.put("status",	PluginResult.Status.ERROR.ordinal());
				error.put("message", "source file is empty");

				callbackContext.error(error);

				return;
			}

			if (option.has("dest")) {
				dest = option.getString("dest");
			}

			if (dest == null) {
				JSONObject error = new JSONObject();

				error.put("status",	PluginResult.Status.ERROR.ordinal());
				error.put("message", "dest file is empty");

				callbackContext.error(error);

				return;
			}

			// The parent directory is everything before the last slash; for example,
			// "/data/x/y.db" gives "/data/x". A dest with no slash skips directory creation.
			if (dest.indexOf("/") != -1) {
				String savedir = dest.substring(0, dest.lastIndexOf("/"));

				File savedirFile = new File(savedir);

				if (!savedirFile.exists()) {
					savedirFile.mkdirs();
				}
			}

			File destFile = new File(dest);

			if (destFile.exists()) {
				destFile.delete();
			}

			in = cordova.getActivity().getApplicationContext().getAssets().open(src);

			// The asset is opened before this stream, so a missing asset fails without creating
			// the destination file.
			out = new FileOutputStream(dest);

			int read;
			byte[] buffer = new byte[1024];

			// read returns -1 at the end of the stream, so the loop copies at most 1024 bytes per
			// pass until then.
			while ((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}

			JSONObject success = new JSONObject();

			success.put("status",	PluginResult.Status.OK.ordinal());
			success.put("message", "Copy successfully!");

			callbackContext.success(success);
		} catch (Exception ex) {
			ex.printStackTrace();

			JSONObject error = new JSONObject();

			error.put("status",	PluginResult.Status.ERROR.ordinal());
			error.put("message", ex.getMessage());

			callbackContext.error(error);
		} finally {
			// Runs after both success and failure. A close error reports its message through the
			// same callback used for the copy result.
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();

				JSONObject error = new JSONObject();

				error.put("status",	PluginResult.Status.ERROR.ordinal());
				error.put("message", ex.getMessage());

				callbackContext.error(error);
			}
		}
	}

	/**
	 * Asks for both storage permissions under SAVE_TO_DB_SEC; the outcome arrives in
	 * onRequestPermissionResult, which uses the stored action fields.
	 */
	private void isSavePermission(JSONArray data, CallbackContext callbackContext) throws JSONException {
		try{
		    PermissionHelper.requestPermissions(this, SAVE_TO_DB_SEC, permissions);
		} catch (Exception ex) {
			ex.printStackTrace();

			JSONObject error = new JSONObject();

			error.put("status",	PluginResult.Status.ERROR.ordinal());
			error.put("message", ex.getMessage());

			callbackContext.error(error);
		}
	}

	/**
	 * Replies {"isSavePermissions":"S"} or "F" from checkPermission. When reached through execute,
	 * the check has already passed just before this call, so the reply there is "S".
	 */
	private void savePermissions(JSONArray data, CallbackContext callbackContext) throws JSONException {
		try {
            boolean isSavePermissions = checkPermission();
		    
			JSONObject result = new JSONObject();

			if(isSavePermissions == true) {
				result.put("isSavePermissions", "S");
			} else {
				result.put("isSavePermissions", "F");
			}

			callbackContext.success(result);
		} catch(Exception ex) {
			ex.printStackTrace();
			
			JSONObject error = new JSONObject();
			
			error.put("status",	PluginResult.Status.ERROR.ordinal());
			error.put("message", ex.getMessage());
			
			callbackContext.error(error);
		}
	}
}
