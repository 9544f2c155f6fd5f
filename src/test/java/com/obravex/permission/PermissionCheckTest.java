/*
 * Tests the permission flow run by the CheckControl singleton. When every permission is already
 * granted, the listener is answered at once and nothing is started. Otherwise one
 * PermissionCheckActivity is started; it makes the system request whose code is the current
 * request's id, or first shows a ConfirmDialogFragment rationale when the system asks for one.
 * Requests made in a row queue up and are answered one after another by that same activity, which
 * finishes once the queue is empty. The helpers pull the started intent out of the shadow
 * application, build the activity from it, and feed back system results the way Android does.
 */
package com.obravex.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

import com.obravex.permission.listener.PermissionListener;
import com.obravex.permission.rationale.ConfirmDialogFragment;
import com.obravex.permission.util.CheckControl;
import com.obravex.permission.util.PermissionCheckActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionCheckTest {

    private static final String CAMERA = Manifest.permission.CAMERA;
    private static final String AUDIO = Manifest.permission.RECORD_AUDIO;

    private final Application app = RuntimeEnvironment.getApplication();

    private ActivityController<PermissionCheckActivity> controller;

    /** CheckControl is a process-wide singleton: the check activity is closed as Android would close it. */
    @After
    public void destroyCheckActivity() {
        // Null when the test never started a check activity, as in the all-granted case.
        if (controller != null) controller.pause().stop().destroy();
    }

    /** Records every answer as "granted perms | denied perms", and rationale calls. */
    static class Recorder implements PermissionListener {
        final List<String> answers = new ArrayList<>();
        /**
         * Kept by the base recorder; subclasses may instead forward the callback to a rationale
         * dialog.
         */
        RationaleCallBack rationale;

        @Override
        public void onShouldShowRationale(String[] permissions, RationaleCallBack callBack) {
            rationale = callBack;
        }

        @Override
        public void onPermissionChecked(List<PermissonResult> granted, List<PermissonResult> denied) {
            // For example, RECORD_AUDIO granted and CAMERA denied gives
            // "android.permission.RECORD_AUDIO+|android.permission.CAMERA-". An empty side leaves
            // its half empty.
            answers.add(names(granted) + "|" + names(denied));
        }

        private static String names(List<PermissonResult> list) {
            StringBuilder b = new StringBuilder();
            for (PermissonResult r : list) b.append(r.permission).append(r.granted ? "+" : "-");
            return b.toString();
        }
    }

    private ActivityController<PermissionCheckActivity> startCheckActivity() {
        // Each started intent is consumed here, so the second read must find none.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull("the check activity is started", started);
        assertEquals(PermissionCheckActivity.class.getName(), started.getComponent().getClassName());
        assertNull("only one check activity", shadowOf(app).getNextStartedActivity());
        // setup runs create, start and resume; the activity makes its system request, or shows its
        // rationale, during these.
        return controller = Robolectric.buildActivity(PermissionCheckActivity.class, started).setup();
    }

    /** Answers the system request the activity made, the way Android delivers the user's choice. */
    private void answerSystemRequest(PermissionCheckActivity activity, String[] granted) {
        ShadowActivity.PermissionsRequest req = shadowOf(activity).getLastRequestedPermission();
        assertNotNull("system request made", req);
        // Only the listed permissions are granted. The result codes are then read back from the
        // app's state, so anything not granted reports PERMISSION_DENIED.
        shadowOf(app).grantPermissions(granted);
        int[] results = new int[req.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = app.checkSelfPermission(req.requestedPermissions[i]);
        }
        // Under Robolectric the system request shows up as an activity started for result. Its
        // answer is delivered with the platform's permission-result extras, which route it into
        // onRequestPermissionsResult.
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", req.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        // Running queued main-thread work lets the activity pass the answer to the listener and
        // move on to the next request, or finish.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void allGrantedAnswersAtOnceWithoutActivity() {
        shadowOf(app).grantPermissions(CAMERA, AUDIO);
        Recorder rec = new Recorder();
        // Nothing is pending, so the answer arrives synchronously inside startCheckIfNeeded.
        CheckControl.get().startCheckIfNeeded(app, rec, CAMERA, AUDIO);
        assertEquals("[" + CAMERA + "+" + AUDIO + "+|]", rec.answers.toString());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void deniedPermissionGoesThroughSystemRequest() {
        shadowOf(app).grantPermissions(AUDIO);
        Recorder rec = new Recorder();
        CheckControl.get().startCheckIfNeeded(app, rec, CAMERA, AUDIO);
        // CAMERA is missing, so no answer comes before the activity has asked the system.
        assertTrue(rec.answers.isEmpty());
        PermissionCheckActivity activity = startCheckActivity().get();
        ShadowActivity.PermissionsRequest req = shadowOf(activity).getLastRequestedPermission();
        // The request code is the id of the request currently in progress, which is how the
        // activity matches results to requests.
        assertEquals(CheckControl.get().getCurParentView().getCurRequest().getId(), req.requestCode);

        // a result for another request code is ignored
        activity.onRequestPermissionsResult(req.requestCode + 1, req.requestedPermissions, new int[2]);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(rec.answers.isEmpty());

        // Makes sure CAMERA stays denied when the results are read back, so the answer keeps AUDIO
        // granted and CAMERA denied.
        shadowOf(app).denyPermissions(CAMERA);
        answerSystemRequest(activity, new String[0]);
        assertEquals("[" + AUDIO + "+|" + CAMERA + "-]", rec.answers.toString());
        // That was the only queued request, so the activity finishes after answering it.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rationaleDialogContinuesOrInterrupts() {
        // With the rationale flag set for CAMERA, the flow calls the listener's
        // onShouldShowRationale before any system request.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        // This recorder forwards the callback to the control's rationale factory, so the dialog's
        // buttons decide whether the request goes on.
        final Recorder rec = new Recorder() {
            @Override
            public void onShouldShowRationale(String[] permissions, RationaleCallBack callBack) {
                CheckControl control = CheckControl.get();
                control.getRationaleViewFactory().showRationale(control.getCurParentView(), callBack);
            }
        };
        // Two identical requests are queued; the second is handled only after the first is
        // answered.
        CheckControl.get().startCheckIfNeeded(app, rec, CAMERA);
        CheckControl.get().startCheckIfNeeded(app, rec, CAMERA);
        PermissionCheckActivity activity = startCheckActivity().get();
        shadowOf(Looper.getMainLooper()).idle();

        // first request: the user confirms, the system request follows
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // Clicking positive lets the flow continue to the system request.
        View dialog = rationaleDialog(activity);
        ((Button) dialog.findViewById(R.id.btn_positive)).performClick();
        answerSystemRequest(activity, new String[]{CAMERA});
        assertEquals("[" + CAMERA + "+|]", rec.answers.toString());

        // second request (camera now granted, rationale still asked): the user cancels, no request is made
        shadowOf(app).denyPermissions(CAMERA);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest before = shadowOf(activity).getLastRequestedPermission();
        ((Button) rationaleDialog(activity).findViewById(R.id.btn_negative)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // List.toString joins the answers with ", ", so the second entry
        // "|android.permission.CAMERA-" means no grants and CAMERA denied.
        assertEquals("[" + CAMERA + "+|, |" + CAMERA + "-]", rec.answers.toString());
        // The identity check proves that cancelling made no new system request.
        assertTrue(before == shadowOf(activity).getLastRequestedPermission());
        assertTrue(activity.isFinishing());
    }

    /**
     * Idles first so the dialog fragment is actually shown, then takes the first fragment and
     * checks that its message names the CAMERA permission.
     */
    private static View rationaleDialog(FragmentActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        ConfirmDialogFragment f = (ConfirmDialogFragment) activity.getSupportFragmentManager().getFragments().get(0);
        View root = f.getDialog().getWindow().getDecorView();
        assertTrue(((android.widget.TextView) root.findViewById(R.id.message)).getText().toString().contains(".CAMERA"));
        return root;
    }

    @Test
    public void requestsInARowAreAnsweredInOrderByOneActivity() {
        Recorder first = new Recorder();
        Recorder second = new Recorder();
        CheckControl.get().startCheckIfNeeded(app, first, CAMERA);
        CheckControl.get().startCheckIfNeeded(app, second, AUDIO);
        PermissionCheckActivity activity = startCheckActivity().get();

        answerSystemRequest(activity, new String[]{CAMERA});
        assertEquals("[" + CAMERA + "+|]", first.answers.toString());
        assertTrue(second.answers.toString(), second.answers.isEmpty());
        assertEquals(AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        answerSystemRequest(activity, new String[0]);
        assertEquals("[|" + AUDIO + "-]", second.answers.toString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void confirmDialogHidesEmptyTextsAndDismissesOnEachButton() {
        // A plain FragmentActivity is enough to host the dialog, without the check flow.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        final List<String> clicks = new ArrayList<>();
        // One fresh dialog per button; the loop clicks positive first, then negative, which fixes
        // the order in clicks.
        for (int id : new int[]{R.id.btn_positive, R.id.btn_negative}) {
            ConfirmDialogFragment dialog = new ConfirmDialogFragment();
            dialog.setTitle("标题");
            dialog.setRightClickListener(v -> clicks.add("right"));
            dialog.setLeftClickListener(v -> clicks.add("left"));
            dialog.show(activity.getSupportFragmentManager(), "d");
            shadowOf(Looper.getMainLooper()).idle();
            View root = dialog.getDialog().getWindow().getDecorView();
            assertEquals(View.VISIBLE, root.findViewById(R.id.title).getVisibility());
            // No message was set, so the message view is hidden while the title is shown.
            assertEquals(View.GONE, root.findViewById(R.id.message).getVisibility());
            assertEquals(app.getString(R.string.permission_confirm), ((Button) root.findViewById(R.id.btn_positive)).getText().toString());
            assertEquals(app.getString(R.string.permission_cancel), ((Button) root.findViewById(R.id.btn_negative)).getText().toString());
            root.findViewById(id).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // getDialog returns null once the dialog has been dismissed, whichever button was
            // pressed.
            assertNull(dialog.getDialog());
        }
        // The positive button fires the right-click listener and the negative one the left, each
        // exactly once.
        assertEquals("[right, left]", clicks.toString());
    }
}
