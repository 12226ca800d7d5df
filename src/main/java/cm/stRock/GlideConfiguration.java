package cm.stRock;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder builder) {
        // PREFER_ARGB_8888 trades more memory per image for full colour depth.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
