package cm.stRock;

/**
 * Attribute arrays of the project's custom views, as declared in res/values/attrs.xml.
 */
public final class ViewAttrs {
    public static final class styleable {
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
