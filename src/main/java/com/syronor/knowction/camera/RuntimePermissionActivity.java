/*
 * Asks the user for the runtime permissions passed in the "requested_permission" string-list extra
 * and finishes with one boolean answer. onCreate first drops the permissions that are already
 * granted. If any of the rest need a rationale, a dialog is shown first; otherwise the rest are
 * requested directly, and with nothing left the activity finishes at once as granted.
 * finishWithResult delivers the answer, true only when every remaining permission was granted.
 */
package com.syronor.knowction.camera;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.support.v7.app.AlertDialog;

import com.syronor.knowction.R;

import java.util.ArrayList;

public class RuntimePermissionActivity extends Activity 
{
  
    @Override
    protected void onStart() 
    {
        super.onStart();
        setVisible(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // The extra must be present, since filterUngranted iterates the list without a null check.
        ArrayList<String> permission = getIntent().getStringArrayListExtra("requested_permission");

        //filter out already granted permission
        permission = filterUngranted(permission);

        //screen out the permission which should provide rational
        ArrayList<String> rationalPermission = filterNeedingRationale(permission);

        // Rationale takes priority, and the dialog then asks for all ungranted permissions, not
        // only the ones needing a rationale.
        if (!rationalPermission.isEmpty()) 
        {
            String message = getString(R.string.request_write_storage_permission_text);
            // The message is the string resource followed by the rationale permissions from the
            // second onward, comma-separated; a single entry adds nothing.
            for (int i = 1; i < rationalPermission.size(); i++) 
            {
                message += ", " + rationalPermission.get(i);
            }
            
            showRationaleDialog(message, permission.toArray(new String[permission.size()]));
        } 
        else if(!permission.isEmpty()) 
        {
            requestPermissions(permission.toArray(new String[permission.size()]));

        } 
        else 
        {
            //actually the granting is done
            finishWithResult(true);
        }
    }

    private ArrayList<String> filterUngranted(@NonNull ArrayList<String> permissions) 
    {
        // Keeps the input order; an empty input gives an empty list.
        ArrayList<String> result = new ArrayList<String>(permissions.size());

        for (String permission : permissions) 
        {
            if(PermissionChecker.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) 
            {
                result.add(permission);
            }
        }

        return result;
    }

    private ArrayList<String> filterNeedingRationale(@NonNull ArrayList<String> permissions) 
    {
        ArrayList<String> result = new ArrayList<String>(permissions.size());

        for (String permission : permissions) 
        {
            // Android returns true here when the user has denied the permission before without
            // choosing not to be asked again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) 
            {
                // add it to the result
                result.add(permission);
            }
        }

        return result;
    }

    // Finish with whether all requested permissions were granted
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, 
        @NonNull int[] grantResults) 
    {
        switch (requestCode) 
        {
            // Code 1 matches requestPermissions below. An empty grantResults array (an interrupted
            // request) counts as not granted.
            case 1 : 
                
                boolean granted = grantResults.length > 0;
                // One denial fails the whole request, so [GRANTED, DENIED] gives false.
                for (int grantResult : grantResults) 
                {
                    if(grantResult != PackageManager.PERMISSION_GRANTED)
                    {
                        granted = false;
                        break;
                    }
                }
                
                finishWithResult(granted);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    // Let the user know what is going on, and why we need permission. Ask if they are ready to allow it.
    private void showRationaleDialog(String message, final String[] permissions) 
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton("Ok", new DialogInterface.OnClickListener() 
            {
                @Override
                public void onClick(DialogInterface dialog, int which) 
                {
                    // the answer comes in onRequestPermissionsResult, not from the dismissal
                    ((AlertDialog) dialog).setOnDismissListener(null);
                    requestPermissions(permissions);
                }
            })
            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
            {
                @Override
                public void onClick(DialogInterface dialog, int which) 
                {
                    finishWithResult(false);
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() 
            {
                @Override
                public void onCancel(DialogInterface dialog) 
                {
                    finishWithResult(false);
                }
            })
            .setOnDismissListener(new DialogInterface.OnDismissListener() 
            {
                @Override
                public void onDismiss(DialogInterface dialog) 
                {
                    // Negative, cancel and dismiss all report false; Ok requests the permissions instead.
                    finishWithResult(false);
                }
            })
            .create()
            .show();
    }

    private void requestPermissions(String[] permissions) 
    {
        ActivityCompat.requestPermissions(this, permissions, 1);
    }

    // Finish this Activity with whether the permissions were granted.
    private void finishWithResult(boolean permitted) 
    {
        // The boolean reuses the request's extra key, and the result code is RESULT_OK for a
        // denial too, so callers must read the extra.
        Intent data = new Intent();
        data.putExtra("requested_permission", permitted);
        setResult(Activity.RESULT_OK, data);
        finish();
    }
}
