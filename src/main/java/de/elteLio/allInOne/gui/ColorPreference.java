/*
 * Preference row that shows a color swatch beside its title. setFieldColor may be called before or
 * after the row's view exists; the color string is remembered and applied to the swatch once
 * onCreateView inflates it.
 */
package de.elteLio.allInOne.gui;

import android.content.Context;
import android.graphics.Color;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.elteLio.allInOne.R;

/**
 * Preference that shows the current color in a field.
 */
class ColorPreference extends Preference
{
    /**
     * Null until onCreateView has run.
     */
    private TextView colorView;
    /**
     * Kept so a color set before the view exists can be applied when it is created.
     */
    private String currentColor;

    public ColorPreference(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected View onCreateView(final ViewGroup parent)
    {
        super.onCreateView(parent);
        final LayoutInflater li = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = li.inflate(R.layout.color_preference, parent, false);

        this.colorView = (TextView) view.findViewById(R.id.colorPreferenceField);

        // Skips null or empty strings, which Color.parseColor cannot read.
        if(this.currentColor != null && !(this.currentColor.isEmpty()))
        {
            this.setFieldColor(this.currentColor);
        }

        return view;
    }

    /**
     * Set the color in the field.
     *
     * @param color color string as accepted by Color.parseColor
     */
    public void setFieldColor(final String color)
    {
        // Before the view exists the color is only stored, and onCreateView applies it later.
        if(this.colorView != null)
        {
            this.colorView.setBackgroundColor(Color.parseColor(color));
        }

        this.currentColor = color;
    }

}
