// Stand-in for mediarouter-v7's MediaControlIntent, which no registry serves: only the category the app names.
package android.support.v7.media;

public final class MediaControlIntent {
    public static final String CATEGORY_LIVE_AUDIO = "android.media.intent.category.LIVE_AUDIO";
}
