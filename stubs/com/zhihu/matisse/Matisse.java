// Stand-in for Matisse (com.zhihu.matisse, the modified copy the app calls): the entry of the media picker.
// from(activity).choose(types, ..) gives the SelectionCreator; the result's paths come from obtainPathResult;
// reset() clears the one configuration (and tells the app's album hooks).
package com.zhihu.matisse;

import android.app.Activity;
import android.content.Intent;

import com.zhihu.matisse.internal.entity.SelectionSpec;
import com.zhihu.matisse.ui.MatisseActivity;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Set;

public final class Matisse {
    private final WeakReference<Activity> mContext;

    private Matisse(Activity activity) {
        mContext = new WeakReference<>(activity);
    }

    public static Matisse from(Activity activity) {
        return new Matisse(activity);
    }

    public static List<String> obtainPathResult(Intent data) {
        // A null Intent gives null here; Matisse's own obtainPathResult reads the extra with no
        // null check, so a null Intent throws there.
        return data == null ? null : data.getStringArrayListExtra(MatisseActivity.EXTRA_RESULT_SELECTION_PATH);
    }

    public static void reset() {
        SelectionSpec.getInstance().reset();
    }

    public SelectionCreator choose(Set<MimeType> mimeTypes, boolean mediaTypeExclusive) {
        return new SelectionCreator(this, mimeTypes);
    }

    Activity getActivity() {
        return mContext.get();
    }
}
