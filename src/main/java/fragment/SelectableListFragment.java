/*
 * Base of both tabs. onCreateView builds a plain ListView over an ArrayAdapter, and every resume
 * reloads it once storage access is granted. A long press opens a multi-choice action mode with
 * one menu item, titled by actionTitle. Tapping it collects the checked rows, passes them to act
 * and ends the mode. Subclasses supply actionTitle, reload and act, and fill listAdapter.
 */
package fragment;

import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import util.StorageAccess;

// A tab's list: filtered by MainActivity's search field, with a selection mode of one action
// that a long press starts.
abstract class SelectableListFragment<T> extends Fragment implements AbsListView.MultiChoiceModeListener {

    /**
     * Null until onCreateView runs. The subclasses' reload and act use it, so they depend on the
     * view having been created.
     */
    public ArrayAdapter<T> listAdapter;
    private ListView listView;
    /**
     * Set while a selection is active and cleared in onDestroyActionMode, so getActionMode gives
     * null when nothing is being selected.
     */
    private ActionMode actionMode;

    abstract int actionTitle();

    abstract void reload();

    abstract void act(List<T> selected);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listAdapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_activated_1);
        listView = new ListView(inflater.getContext());
        listView.setAdapter(listAdapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(this);
        return listView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list loads on its own once storage access is granted.
        if (StorageAccess.isGranted(getContext())) {
            reload();
        }
    }

    public ActionMode getActionMode() {
        return actionMode;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        actionMode = mode;
        menu.add(actionTitle());
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        List<T> selected = new ArrayList<>();
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        // getCheckedItemPositions also keeps rows that were unchecked, with a false value, so only
        // true entries are taken. Keys come in ascending order, so rows are passed in list order.
        for (int i = 0; i < checked.size(); i++) {
            if (checked.valueAt(i)) {
                selected.add(listAdapter.getItem(checked.keyAt(i)));
            }
        }
        act(selected);
        // Finishing the mode clears the checks and calls onDestroyActionMode, which resets
        // actionMode.
        mode.finish();
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        actionMode = null;
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
    }
}
