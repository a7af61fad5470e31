/*
 * An EditText that owns a ListPopupWindow anchored to itself, shows rows from a ListAdapter and
 * copies a picked row into its text. Changes are reported to a list of ITextChangeListener objects
 * through inform, which passes the box, the adapter, the text and the picked position and row id.
 * A pick sets position and id just after setText has reset them, so listeners see the picked row.
 * An editor action reports whatever values are current. Every text change through onTextChanged
 * resets position and id to -1.
 */
package no.ob.common.edit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class ObEdBox extends EditText implements AdapterView.OnItemClickListener {
    private ListPopupWindow mPopup;
    private int mDropHeight;
    private ArrayList<ITextChangeListener> mOnTextChangeListeners= 
        new ArrayList<ITextChangeListener>();
    /**
     * Together with mPosition, -1 means no row was picked since the last text change.
     */
    private long mSelectedId=-1;
    private int mPosition=-1;
    protected ListAdapter mAdapter;
    private boolean mValid=false; // For which to wait with OnChanged
    
    public ObEdBox(Context context) {
      this (context, null);
    }
    
   public ObEdBox(Context context, AttributeSet attrs) {
       this (context, attrs, android.R.attr.autoCompleteTextViewStyle);
  }
  public ObEdBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The popup takes its look from the auto-complete text view style, and its row clicks come
        // back to onItemClick.
        mPopup=new ListPopupWindow(context, attrs, android.R.attr.autoCompleteTextViewStyle);
        mPopup.setAnchorView(this);
        mPopup.setOnItemClickListener(this);
        this.setFocusable(true);
        mDropHeight=-1;
        
        // Each editor action reports the current text with the stored position and id; returning
        // false leaves the action to the default handling. Because setOnEditorActionListener is
        // not overridden here, a listener set later through it replaces this one.
        super.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView tv, int actionId, KeyEvent k) {
                inform(tv.getText());
                return false;
            }});
    }
   public void setListHeight(int dropdownHeight) {
       mDropHeight=dropdownHeight;
       mPopup.setHeight(dropdownHeight);
   }
   
   /**
    * The popup's ListView can be null, for example before the popup is first shown; the adapter
    * kept in mAdapter is then returned.
    */
   public ListAdapter getAdapter() {
       final ListView res=mPopup.getListView();
       if (res==null)
           return mAdapter;
       return res.getAdapter();
   }
   public void setAdapter(ListAdapter adapter) {
        mPopup.setAdapter(adapter);
        mAdapter=adapter;
   } 
   
    @Override
    protected void onTextChanged(CharSequence text, int start,
            int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        if (mValid)
            inform(text);
        
        // Any edit, including one made by setText, forgets a previous pick.
        mPosition=-1;
        mSelectedId=-1;
        mValid=false;
    }
    
    private void inform(CharSequence text) {
        if (mOnTextChangeListeners!=null) {
            for (ITextChangeListener col : mOnTextChangeListeners) {
                col.onTextChanged(this, mAdapter, text, mPosition, mSelectedId);
            }
        }    
    }
    
    public boolean isPopupShowing() {
       return mPopup.isShowing();
    }
    
    /**
     * Toggles the popup: a showing popup is dismissed, otherwise it is shown.
     */
    public void showDropDown() {
        if (mPopup.isShowing())
            mPopup.dismiss();
        else
            mPopup.show();
    }
    
    /**
     * Listeners accumulate and inform calls them in the order they were added; none is ever
     * removed.
     */
    public void setTextChangeListener(ITextChangeListener onTextChangeListener) {
        mOnTextChangeListeners.add(onTextChangeListener);
    }
    
    @Override
    public void onItemClick(AdapterView<?> view, View v, int position, long id) {
        // Row views must be TextViews; any other row type fails this cast.
        final CharSequence cs=((TextView)v).getText();
        setText(((TextView)v).getText());
        // setText cleared them; the listeners get the picked row.
        mPosition=position;
        mSelectedId=id;
        inform(cs);
        // Dismissed only after every listener has run.
        mPopup.dismiss();
    }
}
