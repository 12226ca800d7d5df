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
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
