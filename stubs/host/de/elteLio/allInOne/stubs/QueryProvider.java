/*
 * What the stand-in content providers share: a content provider whose writes do nothing unless
 * a stand-in overrides them.
 */
package de.elteLio.allInOne.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.net.Uri;

abstract class QueryProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
