/*
 * Reports the outcome of a package install session: when the installer asks for user confirmation
 * it launches the supplied prompt, and any result other than success shows a long toast with the
 * installer's message when there is one.
 */
package tech.elsaria.pos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.widget.Toast;

public final class AppUpdateReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        // A missing status extra counts as failure, so an empty broadcast ends in the error toast.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent prompt = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            // NEW_TASK is required because the prompt is started from a receiver context rather
            // than an activity.
            if (prompt != null) { prompt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); context.startActivity(prompt); }
        } else if (status != PackageInstaller.STATUS_SUCCESS) {
            String detail = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
            Toast.makeText(context, "No se pudo instalar la actualización de NXO" + (detail != null && !detail.isEmpty() ? ": " + detail : "."), Toast.LENGTH_LONG).show();
        }
    }
}
