/*
 * Pairs a single-line ObEdBox with a down-arrow button in a horizontal row to act as an editable
 * drop-down list. Most setters pass straight through to the edit box. The button and the box share
 * mShowDrop: a press flips it, and only a flip to true toggles the popup through showDropDown. Any
 * text-change notification from the box resets it to false, so the next press acts again.
 */
package no.ob.common.edit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

public class ComboBox extends LinearLayout {
    private ObEdBox mText;
    /**
     * True after a press that called showDropDown, until the next press or a text-change
     * notification clears it.
     */
    protected boolean mShowDrop;
    
    public ComboBox(Context context) {
        super(context);
        mShowDrop=false;
        createChildControls(context);
    }
    
    public ComboBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        mShowDrop=false;
        createChildControls(context);
    }
    
    private void createChildControls(Context context) {
        setOrientation(HORIZONTAL);
        
        setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT));

        mText=new ObEdBox(context);
        mText.setSingleLine();
        // Weight 1 lets the edit box take all the width the button leaves.
        addView(mText, new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT,
                1f));
        
        final ImageButton button=new ImageButton(context);
        button.setImageResource(android.R.drawable.arrow_down_float);
        
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starting from false, the first press calls showDropDown and the second only
                // clears the flag; picking a row reports a change that clears it, so the next
                // press calls showDropDown again.
                mShowDrop=mShowDrop ? false : true;
                if (mShowDrop)
                    mText.showDropDown();
            }     
        });
        
        // Registered first, so it runs before any listener added later through
        // setTextChangeListener.
        mText.setTextChangeListener(new ITextChangeListener(){
            @Override
            public void onTextChanged(View text, Adapter adapter,
                    CharSequence c,
                    int position, long id) {
                mShowDrop=false;
            }});
        
        addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT));
    }
    
    public void setTextColor(int color) {
        mText.setTextColor(color);
    }

    public void setInputType(int inputType) {
        mText.setInputType(inputType);
    }
    public void setImeOptions(int actionType) {
        mText.setImeOptions(actionType);
    }
    
    public void setOnEditorActionListener(TextView.OnEditorActionListener a) {
        mText.setOnEditorActionListener(a);
    }
    
    public void setListHeight(int pixels) {
        mText.setListHeight(pixels);
    }
    public void setText(String text) {
        mText.setText(text);
    }
    
    public void setAdapter(ListAdapter adapter) {
        mText.setAdapter(adapter);
    }
    /**
     * Returns whatever text is in the box, typed or picked; it need not match an adapter item.
     */
    public String getSelectedItem() {
        return mText.getText().toString();
    }
    
    /**
     * Adds to the box's listeners; earlier ones, including the internal one above, stay
     * registered.
     */
    public void setTextChangeListener(ITextChangeListener onTextChangeListener) {
        mText.setTextChangeListener(onTextChangeListener);
    }
    /**
     * Copies the item's toString into the box. A null adapter, a position outside the adapter or a
     * null item throws and is ignored, leaving the text as it was. The change notifies no listener
     * and resets the box's stored position and id to -1.
     */
    public void setSelection(int position) {
        final ListAdapter adapter=mText.getAdapter();
        try {
            final String res=adapter.getItem(position).toString();
            mText.setText(res);
        } catch (Exception x) { /* Ignore */}
    }
}
