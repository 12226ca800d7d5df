/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched; no other owner
 * field changes.
 */
package cm.stRock;

import android.widget.Toast;

final class Audioplayer$19
    implements Runnable
{
    final Audio545685 owner;

    Audioplayer$19(Audio545685 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
