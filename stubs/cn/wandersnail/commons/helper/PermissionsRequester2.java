/*
 * Stand-in for the PermissionsRequester2 of wandersnail's commons library, which no registry serves: asks
 * the activity for the permissions not yet granted, through a headless fragment that receives the answer,
 * and hands the refused ones to the callback.
 */
package cn.wandersnail.commons.helper;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public class PermissionsRequester2 {
    private final Activity activity;
    private Callback callback;

    public PermissionsRequester2(Activity activity) {
        this.activity = activity;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void checkAndRequest(List<String> permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            if (callback != null) {
                callback.onRequestResult(missing);
            }
            return;
        }
        RequestFragment fragment = new RequestFragment();
        fragment.requester = this;
        activity.getFragmentManager().beginTransaction().add(fragment, null).commitNow();
        fragment.requestPermissions(missing.toArray(new String[0]), 1);
    }

    public interface Callback {
        void onRequestResult(List<String> refusedPermissions);
    }

    public static class RequestFragment extends Fragment {
        PermissionsRequester2 requester;

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            List<String> refused = new ArrayList<>();
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    refused.add(permissions[i]);
                }
            }
            getFragmentManager().beginTransaction().remove(this).commit();
            if (requester != null && requester.callback != null) {
                requester.callback.onRequestResult(refused);
            }
        }
    }
}
