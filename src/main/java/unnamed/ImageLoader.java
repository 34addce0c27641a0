package unnamed;

import android.content.Context;

import com.squareup.picasso.Picasso;

/** Image loading through Picasso. */
public final class ImageLoader {

    private ImageLoader() {
    }

    public static Picasso with(Context context) {
        return Picasso.with(context);
    }
}
