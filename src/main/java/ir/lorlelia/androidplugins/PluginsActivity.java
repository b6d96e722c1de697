/*
 * Runs the Unity player as the app's activity and forwards Android callbacks to the Unity object
 * named AndroidManager through UnitySendMessage. It is the receiving end of Bridge.showGallery and
 * Bridge.requestWritePermission: each result is matched by the request code those calls used and
 * sent on as a string message. Resume events are forwarded with an empty payload.
 */
package ir.lorlelia.androidplugins;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class PluginsActivity extends UnityPlayerActivity {

	//--------------------- Values ---------------------//
	
	public static int PICK_FROM_GALLARY = 12321;
	
	//--------------------- Methods ---------------------//
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		UnityPlayer.UnitySendMessage("AndroidManager", "onResume", "" );		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
	    // Canceled picks and other request codes send nothing to Unity, but every result still
	    // reaches the superclass below.
	    if(resultCode == RESULT_OK && requestCode == PICK_FROM_GALLARY)
	    {
	    	
	    	Uri selectedImage = imageReturnedIntent.getData();
	        // The DATA column holds the media item's file path, which is what Unity receives
	        // instead of the content URI.
	        String[] filePathColumn = {MediaStore.Images.Media.DATA};

	        Cursor cursor = this.getContentResolver().query(selectedImage,
	                filePathColumn, null, null, null);
	        // Only the first row of the query result is read.
	        cursor.moveToFirst();

	        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
	        String picturePath = cursor.getString(columnIndex);
	        cursor.close();    
	        Log.d("", "picturePath : "+picturePath);
	        UnityPlayer.UnitySendMessage("AndroidManager", "onActivityResult", picturePath );	 
	    }

	    super.onActivityResult(requestCode, resultCode, imageReturnedIntent); 
	}

	
	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String permissions[], int[] grantResults) {
	    switch (requestCode) {
	        // Code 1 is the one Bridge.requestWritePermission uses; the payload is the string true
	        // or false, and an empty grant array, as when the request is interrupted, yields
	        // false.
	        case 1: {
	            UnityPlayer.UnitySendMessage("AndroidManager", "onPermissionResult", "" + (grantResults.length > 0
	                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) );
	            
	            
	        } break;
	    }
	}

}
