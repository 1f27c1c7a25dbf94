/*
 * Shows the help screen: a help text with clickable links and an inline picture, plus a button
 * that opens a licenses dialog. In onCreate the picture name is chosen from the watch type and the
 * device language, and it is passed into the info_text string resource. That string is rendered as
 * HTML inside a global layout listener, so the image getter can scale each picture to the layout's
 * measured width.
 */
package de.elteLio.allInOne.gui;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;

import de.elteLio.allInOne.R;
import de.elteLio.allInOne.control.Util;

import java.util.Locale;

/**
 * HelpActivityClass displaying the information text and a licenses button
 *
 */
public class HelpActivity extends AppCompatActivity {

    private TextView helpText;
    private Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept so the click listener below can pass the activity to the dialog builder, because
        // inside the anonymous listener this refers to the listener.
        activity = this;
        setContentView(R.layout.activity_help);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        final LinearLayout layout = (LinearLayout) findViewById(R.id.layout_help);
        helpText = (TextView) findViewById(R.id.textHelp);

        // make the links in the text clickable
        helpText.setMovementMethod(LinkMovementMethod.getInstance());

        // Taken before the listener is added, because a width measured by the layout is needed to
        // size the picture.
        final ViewTreeObserver viewTreeObserver = layout.getViewTreeObserver();

        final String helpImage;
        // Round (Chalk) watches use their own picture; German locales get the German variant and
        // every other language gets the English one.
        if (Util.getWatchType(this) == Util.WatchType.Chalk) {
            if (Locale.getDefault().getLanguage().equals("de")) {
                helpImage = "help_round_german";
            } else {
                helpImage = "help_round_english";
            }

        } else {
            if (Locale.getDefault().getLanguage().equals("de")) {
                helpImage = "help_german";
            } else {
                helpImage = "help_english";
            }
        }

        // the layout width is known once the global layout is done
        if (viewTreeObserver.isAlive()) {
            // Runs after each global layout pass, when getMeasuredWidth returns a real width
            // instead of zero.
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // helpImage is placed into the format argument of info_text, so the HTML names
                    // the drawable that the image getter resolves below.
                    helpText.setText(Html.fromHtml(getResources().getString(R.string.info_text, helpImage),
                            new Html.ImageGetter() {
                                @Override
                                public Drawable getDrawable(String source) {
                                    // The img source in the HTML is resolved as a drawable
                                    // resource name in the app package.
                                    int resourceId = getResources().getIdentifier(source, "drawable", "de.elteLio.allInOne");
                                    Drawable drawFromPath = getResources().getDrawable(resourceId);

                                    // Scales the picture to the layout width and keeps its aspect
                                    // ratio; for example, a 720 px wide layout and a 360x400
                                    // drawable give widthScale 2.0 and bounds of 720x800.
                                    float widthScale = (float) layout.getMeasuredWidth() / (float) drawFromPath.getIntrinsicWidth();
                                    drawFromPath.setBounds(0, 0, layout.getMeasuredWidth(), (int) (drawFromPath.getIntrinsicHeight() * widthScale));

                                    return drawFromPath;
                                }
                            }, null));
                }
            });
        }

        Button licencesButton = (Button) findViewById(R.id.licensesButton);
        licencesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Dark themed dialog showing the license text, with a single OK button.
                new MaterialDialog.Builder(activity)
                        .title(R.string.licenses_text)
                        .theme(Theme.DARK)
                        .content(R.string.dialogs_licence)
                        .positiveText(R.string.ok)
                        .show();
            }
        });
    }

    /**
     * Returns true without inflating a menu, so no settings entry appears.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // hide settings
        return true;
    }
}
