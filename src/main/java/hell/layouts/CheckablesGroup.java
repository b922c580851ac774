package hell.layouts;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.tellalio.android.argus.R;

import hell.views.Checkable;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.LinkedList;

/**
 * This class is linear layout replacement for RadioGroup
 *
 *
 * Agregat, do którego można dodawać {@link Checkable} widoki.
 * Tylko jeden może być zaznaczony w jednej chwili.
 *
 */
@SuppressWarnings({ "WeakerAccess", "unused" })
public class CheckablesGroup extends LinearLayout {

    private HashSet<Integer> mCheckablesIds;
    private LinkedList<Checkable> mCheckables;

    // holds the checked id; the selection is empty by default
    private int mCheckedId = View.NO_ID;

    private OnItemCheckedChangeListener mOnCheckedChangeListener;

    private boolean mProtectFromCheckedChange = false;

    private OnCheckedChangeCheckableGroupListener mChildOnCheckedChangeListener;
    private PassThroughHierarchyChangeListener mPassThroughListener;

    // Applied when a ViewGroup is added in nested mode, before attachment, so that checked
    // descendants can update the selection.
    private CheckableExecutor mInitialSetupCheckableExecutor = new CheckableExecutor() {
        @Override
        public void execute(@NonNull Checkable checkable) {
            setupChildView(checkable);
        }
    };
    private CheckableExecutor mAddCheckableExecutor = new CheckableExecutor() {
        @Override
        public void execute(@NonNull Checkable checkable) {
            addCheckable(checkable);
        }
    };

    private CheckableExecutor mRemoveCheckableExecutor = new CheckableExecutor() {
        @Override
        public void execute(@NonNull Checkable checkable) {
            removeCheckable(checkable);
        }
    };
    private boolean mNested;

    public CheckablesGroup(Context context) {
        super(context);

        setOrientation(LinearLayout.VERTICAL);
        initialize(null, 0, 0);
    }

    public CheckablesGroup(Context context, AttributeSet attrs) {
        super(context, attrs);

        initialize(attrs, 0, 0);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public CheckablesGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        // The three-argument LinearLayout constructor exists only from Honeycomb on, hence the
        // TargetApi on this constructor.
        super(context, attrs, defStyleAttr);

        initialize(attrs, defStyleAttr, 0);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CheckablesGroup(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        initialize(attrs, defStyleAttr, defStyleRes);
    }

    private void initialize(AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CheckablesGroup, defStyleAttr, defStyleRes);
            int value = a.getResourceId(R.styleable.CheckablesGroup_checkedButton, View.NO_ID);
            if (value != View.NO_ID) {
                // Only stored here; the view is checked in onFinishInflate, once the children
                // exist.
                mCheckedId = value;
            }
            final int index = a.getInt(R.styleable.CheckablesGroup_checkablesOrientation, VERTICAL);
            // Any orientation value other than VERTICAL becomes HORIZONTAL. VERTICAL is the
            // default when the attribute is absent.
            setOrientation(index == VERTICAL ? VERTICAL : HORIZONTAL);
            a.recycle();
        } else {
            mCheckedId = View.NO_ID;
            setOrientation(LinearLayout.VERTICAL);
        }

        mChildOnCheckedChangeListener = new OnCheckedChangeCheckableGroupListener(this);
        mPassThroughListener = new PassThroughHierarchyChangeListener();
        mCheckables = new LinkedList<>();
        mCheckablesIds = new HashSet<>();

        // Goes to super directly because this class's override only stores a user listener and
        // would never install the pass-through.
        super.setOnHierarchyChangeListener(mPassThroughListener);
    }

    public Checkable getCheckableAt(int index) {
        return mCheckables.get(index);
    }

    public int indexOfCheckable(Checkable view) {
        return mCheckables.indexOf(view);
    }

    public int getCheckableCount() {
        return mCheckables.size();
    }

    public Iterable<Checkable> getCheckables() {
        // Returns a copy, so callers can iterate while checkables are added or removed. The
        // Checkable objects themselves are shared.
        return (Iterable<Checkable>) mCheckables.clone();
    }

    @Override
    public void setOnHierarchyChangeListener(ViewGroup.OnHierarchyChangeListener listener) {
        // the user listener is delegated to our pass-through listener
        mPassThroughListener.mOnHierarchyChangeListener = listener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // checks the appropriate radio button as requested in the XML file
        if (mCheckedId != View.NO_ID) {
            // Applied only after inflation because findViewById cannot reach the view until it has
            // been added. A child already checked in XML has replaced the checkedButton value
            // during addView, so that child wins.
            mProtectFromCheckedChange = true;
            setCheckedStateForView(mCheckedId, true);
            mProtectFromCheckedChange = false;
            // Reports the initial selection to the listener once; the guarded setChecked above
            // does not.
            setCheckedId(mCheckedId);
        }
    }

    // Nested mode decides how children are scanned when added. Switching it after children exist
    // would leave them registered under the other rule.
    public void setNestedCheckablesEnabled(boolean enabled) {
        if (getChildCount() > 0) {
            throw new UnsupportedOperationException("Nested mode can be setup only when there are no children!");
        }
        mNested = enabled;
    }

    public boolean isNestedCheckablesEnabled() {
        return mNested;
    }

    @Override
    public void addView(@NonNull View child, int index, ViewGroup.LayoutParams params) {
        // Runs before super.addView, so a child that arrives checked takes over the selection and
        // unchecks the previous one. It is registered later, from onChildViewAdded.
        if (child instanceof Checkable) {
            setupChildView((Checkable) child);
        } else if (isNestedCheckablesEnabled() && (child instanceof ViewGroup)) {
            findChildrenRecursive((ViewGroup) child, mInitialSetupCheckableExecutor);
        }

        super.addView(child, index, params);
    }

    // Descends only through non-Checkable ViewGroups. A Checkable that is itself a ViewGroup is
    // handled as one item and its children are not searched.
    private void findChildrenRecursive(@NonNull ViewGroup directChild, @NonNull CheckableExecutor executor) {
        final int childrenCount = directChild.getChildCount();
        if (childrenCount > 0) {
            View child;
            for (int i = 0; i < childrenCount; i++) {
                child = directChild.getChildAt(i);
                if (child instanceof Checkable) {
                    executor.execute((Checkable) child);
                } else if (child instanceof ViewGroup) {
                    findChildrenRecursive((ViewGroup) child, executor);
                }
            }
        }
    }

    private void setupChildView(Checkable view) {
        // Nothing happens for an unchecked view or for one that already holds the selection.
        if (view.isChecked() && ((View) view).getId() != mCheckedId) {
            mProtectFromCheckedChange = true;
            if (mCheckedId != View.NO_ID) {
                setCheckedStateForView(mCheckedId, false);
            }
            mProtectFromCheckedChange = false;
            setCheckedId(((View) view).getId());
        }
    }

    /**
     * <p>Sets the selection to the radio button whose identifier is passed in
     * parameter. Using -1 as the selection identifier clears the selection;
     * such an operation is equivalent to invoking {@link #clearCheck()}.</p>
     *
     * @param id the unique id of the radio button to select in this group
     *
     * @see #getCheckedId()
     * @see #clearCheck()
     */
    public void check(int id) {
        // don't even bother
        if (id != View.NO_ID && (id == mCheckedId)) {
            return;
        }

        if (mCheckedId != View.NO_ID) {
            setCheckedStateForView(mCheckedId, false);
        }

        if (id != View.NO_ID) {
            setCheckedStateForView(id, true);
        }

        setCheckedId(id);
    }

    private void setCheckedId(int id) {
        mCheckedId = id;
        if (mOnCheckedChangeListener != null) {
            mOnCheckedChangeListener.onCheckedChanged(this, mCheckedId);
        }
    }

    // findViewById searches the whole subtree, so nested checkables are reached too. A missing or
    // non-Checkable view is ignored.
    private void setCheckedStateForView(int viewId, boolean checked) {
        View checkedView = findViewById(viewId);
        if (checkedView != null && checkedView instanceof Checkable) {
            Checkable checkable = (Checkable) checkedView;

            // Calling setChecked only on a real change avoids a redundant state-change callback.
            if (checkable.isChecked() != checked) {
                checkable.setChecked(checked);
            }
        }
    }

    /**
     * <p>Returns the identifier of the selected radio button in this group.
     * Upon empty selection, the returned value is -1.</p>
     *
     * @return the unique id of the selected radio button in this group
     *
     * @see #check(int)
     * @see #clearCheck()
     */
    public int getCheckedId() {
        return mCheckedId;
    }

    /**
     * <p>Clears the selection. When the selection is cleared, no radio button
     * in this group is selected and {@link #getCheckedId()} returns
     * -1.</p>
     *
     * @see #check(int)
     * @see #getCheckedId()
     */
    public void clearCheck() {
        check(View.NO_ID);
    }

    /**
     * <p>Register a callback to be invoked when the checked radio button
     * changed in this group.</p>
     *
     * @param listener the callback to call on checked state change
     */
    public void setOnItemCheckedChangeListener(OnItemCheckedChangeListener listener) {
        mOnCheckedChangeListener = listener;
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected LinearLayout.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * <p>This set of layout parameters defaults the width and the height of
     * the children to {@link #WRAP_CONTENT} when they are not specified in the
     * XML file. Otherwise, this class uses the value read from the XML file.</p>
     *
     * <p>See
     * {@link android.R.styleable#LinearLayout_Layout LinearLayout Attributes}
     * for a list of all child view attributes that this class supports.</p>
     *
     */
    public static class LayoutParams extends LinearLayout.LayoutParams {

        /**
         * <p>Creates a new set of layout parameters. The values are extracted from
         * the supplied attributes set and context. The XML attributes mapped
         * to this set of layout parameters are:</p>
         *
         * <ul>
         *   <li><code>layout_width</code>: the width, either an exact value,
         *   {@link #WRAP_CONTENT}, or {@link #MATCH_PARENT}</li>
         *   <li><code>layout_height</code>: the height, either an exact value,
         *   {@link #WRAP_CONTENT}, or {@link #MATCH_PARENT}</li>
         *   <li><code>layout_weight</code>: the weight</li>
         *   <li><code>layout_gravity</code>: the gravity</li>
         * </ul>
         *
         * @param c the application environment
         * @param attrs the set of attributes from which to extract the layout
         *              parameters' values
         */
        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        /**
         * {@inheritDoc}
         */
        public LayoutParams(int width, int height) {
            super(width, height);
        }

        /**
         * {@inheritDoc}
         */
        public LayoutParams(int width, int height, float weight) {
            super(width, height, weight);
        }

        /**
         * {@inheritDoc}
         */
        public LayoutParams(ViewGroup.LayoutParams p) {
            super(p);
        }

        /**
         * {@inheritDoc}
         */
        public LayoutParams(MarginLayoutParams source) {
            super(source);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void setBaseAttributes(TypedArray a,
                                         int widthAttr, int heightAttr) {
            // A missing layout_width or layout_height falls back to WRAP_CONTENT instead of being
            // required.
            if (a.hasValue(widthAttr)) {
                width = a.getLayoutDimension(widthAttr, "layout_width");
            } else {
                width = WRAP_CONTENT;
            }

            if (a.hasValue(heightAttr)) {
                height = a.getLayoutDimension(heightAttr, "layout_height");
            } else {
                height = WRAP_CONTENT;
            }
        }
    }

    /**
     * <p>Interface definition for a callback to be invoked when the checked
     * radio button changed in this group.</p>
     */
    public interface OnItemCheckedChangeListener {

        /**
         * <p>Called when the checked radio button has changed. When the
         * selection is cleared, checkedId is {@link View#NO_ID}.</p>
         *
         * @param group the group in which the checked radio button has changed
         * @param checkedId the unique identifier of the newly checked radio button
         */
        void onCheckedChanged(CheckablesGroup group, int checkedId);
    }

    /**
     * Placed between this group and its items. React to checked/unchecked state change
     * and if allowed, reflects changes to the parent group.
     */
    public static final class OnCheckedChangeCheckableGroupListener {

        /**
         * Checkables hold this listener. The weak reference keeps them from holding the group
         * alive; once the group is collected, events are dropped.
         */
        private WeakReference<CheckablesGroup> mCheckableGroupReference;

        private OnCheckedChangeCheckableGroupListener(CheckablesGroup checkableGroup) {
            mCheckableGroupReference = new WeakReference<>(checkableGroup);
        }

        public void onCheckedChanged(Checkable buttonView, boolean isChecked) {
            if (mCheckableGroupReference != null) {
                CheckablesGroup tmp = mCheckableGroupReference.get();
                if (tmp != null) {
                    tmp.onCheckedChanged(buttonView, isChecked);
                }
            }
        }
    }

    protected void onCheckedChanged(Checkable buttonView, boolean isChecked) {
        // Set while the group itself toggles a view, so the view's callback does not re-enter
        // here; the group then reports the new id once through setCheckedId.
        if (mProtectFromCheckedChange) {
            return;
        }

        if (isChecked) {
            int id = ((View) buttonView).getId();
            if (id != mCheckedId) {

                mProtectFromCheckedChange = true;
                if (mCheckedId != View.NO_ID) {
                    setCheckedStateForView(mCheckedId, false);
                }
                mProtectFromCheckedChange = false;

                setCheckedId(((View) buttonView).getId());
            }
        } else {
            // Unchecking the selected view directly leaves the group with no selection. Unchecking
            // any other view changes nothing.
            if (((View) buttonView).getId() == mCheckedId) {
                mProtectFromCheckedChange = true;
                if (mCheckedId != View.NO_ID) {
                    // Usually a no-op, since the view already reports unchecked and
                    // setCheckedStateForView skips views already in the requested state.
                    setCheckedStateForView(mCheckedId, false);
                }
                mProtectFromCheckedChange = false;

                setCheckedId(View.NO_ID);
            }
        }
    }

    // Registers and unregisters checkables as they enter or leave the hierarchy,
    // then forwards the events to the user's listener.
    private class PassThroughHierarchyChangeListener implements
            ViewGroup.OnHierarchyChangeListener {

        private ViewGroup.OnHierarchyChangeListener mOnHierarchyChangeListener;

        /**
         * {@inheritDoc}
         */
        @Override
        public void onChildViewAdded(View parent, View child) {
            // Direct Checkable children are always registered. Deeper ones are registered only in
            // nested mode, by scanning an added ViewGroup subtree.
            if ((parent == CheckablesGroup.this) && (child instanceof Checkable)) {
                Checkable checkableChild = (Checkable) child;
                addCheckable(checkableChild);
            } else if (isNestedCheckablesEnabled()) {
                if (child instanceof Checkable) {
                    Checkable checkableChild = (Checkable) child;
                    addCheckable(checkableChild);
                } else if (child instanceof ViewGroup) {
                    findChildrenRecursive((ViewGroup) child, mAddCheckableExecutor);
                }
            }

            // The user's listener runs after registration, so it already sees the group's updated
            // list.
            if (mOnHierarchyChangeListener != null) {
                mOnHierarchyChangeListener.onChildViewAdded(parent, child);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onChildViewRemoved(View parent, View child) {
            if ((parent == CheckablesGroup.this) && (child instanceof Checkable)) {
                Checkable checkableChild = (Checkable) child;
                removeCheckable(checkableChild);
            } else if (CheckablesGroup.this.isNestedCheckablesEnabled()) {
                if (child instanceof Checkable) {
                    Checkable checkableChild = (Checkable) child;
                    removeCheckable(checkableChild);
                } else if (child instanceof ViewGroup) {
                    findChildrenRecursive((ViewGroup) child, mRemoveCheckableExecutor);
                }
            }

            if (mOnHierarchyChangeListener != null) {
                mOnHierarchyChangeListener.onChildViewRemoved(parent, child);
            }
        }
    }

    // Registers a checkable under its id. Ids must be unique within the group, because selection
    // is tracked and looked up by id alone.
    private void addCheckable(Checkable checkableChild) {
        int id = ((View) checkableChild).getId();
        // generates an id if it's missing
        if (id == View.NO_ID) {
            // A view without an id gets its hashCode as id, so two id-less checkables conflict
            // only if their hash codes match.
            id = checkableChild.hashCode();
            ((View) checkableChild).setId(id);
        }
        // adds checkable to list of children, and its id to the id set
        if (mCheckablesIds.contains(id)) {
            // Thrown before either collection changes, so the id set and the list stay in step.
            throw new IllegalStateException("CheckablesGroup already contains Checkable element with given id!");
        }
        mCheckablesIds.add(id);

        mCheckables.add(checkableChild);

        // ensures that this group will be notified of a checkable's checked state change
        checkableChild.setOnCheckedChangeGroupListener(mChildOnCheckedChangeListener);
    }

    private void removeCheckable(Checkable checkableChild) {
        int id = ((View) checkableChild).getId();

        mCheckables.remove(checkableChild);
        // The list and the id set are updated together, keeping them in step for later duplicate
        // checks.
        mCheckablesIds.remove(id);

        checkableChild.setOnCheckedChangeGroupListener(null);
    }

    private interface CheckableExecutor {
        void execute(@NonNull Checkable checkable);
    }
}
