/*
 * Checks and requests a set of runtime permissions for a support Fragment, and reports the outcome
 * to an optional listener. checkPermissions is the entry point: it reports a grant at once, asks
 * the listener to show a rationale, or starts a system request with PERMISSION_REQUEST_CODE. The
 * host fragment must pass its onRequestPermissionsResult call to this delegate's method so that a
 * grant or a denial is reported. mIsPermissionGranted holds the latest outcome, and
 * isPermissionGranted reads it.
 */
package com.galsara.common;

import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

public class RuntimePermissionsDelegate {
    private String []mRequiredPermissions;
    /**
     * Result calls with any other code are ignored by onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_CODE = 222;
    private Fragment mFragment;
    private boolean mIsPermissionGranted;

    private OnPermissionsListener mPermissionsListener;

    public RuntimePermissionsDelegate(String []permissions, Fragment ownerFragment) {
        mRequiredPermissions = permissions;
        mFragment = ownerFragment;
    }

    public void setOnPermissionsListener(OnPermissionsListener listener) {
        mPermissionsListener = listener;
    }

    /**
     * A result that names the first required permission is granted only when every requested
     * permission was granted.
     */
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
        @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE: {
                // Only the first required permission is looked for, so the array must not be empty
                // here.
                String permission = mRequiredPermissions[0];
                // An empty result array, as in an interrupted request, counts as denied. Example:
                // {GRANTED, DENIED} makes allGranted false.
                boolean allGranted = grantResults.length > 0;
                for (int result : grantResults)
                    allGranted &= result == PackageManager.PERMISSION_GRANTED;

                // If the returned permissions do not include the first required one, neither
                // callback runs.
                for (String p:permissions) {
                    if (permission.equals(p)) {
                        if (allGranted)
                            onPermissionGranted();
                        else
                            onPermissionDenied();
                        break;
                    }
                }
            } break;
        }
    }

    public boolean isPermissionGranted() {
        return mIsPermissionGranted;
    }

    private boolean hasAllPermissions() {
        if (mFragment == null || mFragment.getActivity() == null)
            return false;

        for (String p:mRequiredPermissions) {
            if (ContextCompat.checkSelfPermission(mFragment.getActivity(), p)
                    != PackageManager.PERMISSION_GRANTED)
                return false;
        }

        return true;
    }

    public boolean shouldShowRequestPermissionRationale() {
        if (mFragment == null || mFragment.getActivity() == null)
            return false;

        for (String p:mRequiredPermissions) {
            if (mFragment.shouldShowRequestPermissionRationale(p))
                return true;
        }

        return false;
    }

    public void checkPermissions(boolean forceRequestPermission) {
        // Without an attached activity nothing happens, and the stored flag keeps its old value.
        if (mFragment == null || mFragment.getActivity() == null)
            return;

        if (!hasAllPermissions()) {
            mIsPermissionGranted = false;

            // Passing true skips the rationale step and requests at once.
            if (!forceRequestPermission && shouldShowRequestPermissionRationale()) {
                if (mPermissionsListener != null)
                    mPermissionsListener.onPermissionRationale();
            } else {
                mFragment.requestPermissions(mRequiredPermissions, PERMISSION_REQUEST_CODE);
            }
        } else {
            // Already granted: the listener is told synchronously and no dialog appears.
            onPermissionGranted();
        }
    }

    /**
     * Protected so subclasses can extend it; an override that skips super leaves the flag and
     * listener untouched.
     */
    protected void onPermissionDenied() {
        mIsPermissionGranted = false;

        if (mPermissionsListener != null)
            mPermissionsListener.onPermissionDenied();
    }

    protected void onPermissionGranted() {
        mIsPermissionGranted = true;

        if (mPermissionsListener != null)
            mPermissionsListener.onPermissionGranted();
    }

    public interface OnPermissionsListener {
        void onPermissionDenied();
        void onPermissionGranted();
        void onPermissionRationale();
    }
}
