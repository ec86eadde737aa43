/*
 * Shows one list of tracked requests, chosen by an integer mode read from the fragment arguments:
 * 1 holds active items and has the add button and status refresh, 2 holds items not yet withdrawn
 * and can mark them retrieved, and 3 holds withdrawn items. onCreate builds the adapter from
 * RequestStore, and reloadList rebuilds its contents after a status check, a delete, an archive or
 * a successful add. Each mode keeps its own sort choice in shared preferences, which comparatorFor
 * turns into a comparator. A status check runs as a WorkManager job whose outcome reloads the list
 * and notifies the host.
 */
package com.selnolor.rgitracker.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.selnolor.rgitracker.AddTrackedCerereActivity;
import com.selnolor.rgitracker.R;
import com.selnolor.rgitracker.ShowCerereDetailsActivity;
import com.selnolor.rgitracker.adapter.RequestListAdapter;
import com.selnolor.rgitracker.db.RequestStore;
import com.selnolor.rgitracker.model.TrackedItem;
import com.selnolor.rgitracker.model.TrackedItemDetail;
import com.selnolor.rgitracker.service.StatusCheckWorker;
import com.selnolor.rgitracker.util.Dialogs;
import com.selnolor.rgitracker.util.RgiUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CereriFragment extends Fragment
        implements AdapterView.OnItemClickListener, View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener {

    /**
     * Built once in onCreate; reloadList and the sort menu change its contents rather than
     * replacing the adapter.
     */
    private RequestListAdapter adapter;
    /**
     * Host activity, set in onAttach; it is told only after a status check succeeds.
     */
    CereriFragmentListener listener;
    private AbsListView listView;
    private SwipeRefreshLayout swipeRefresh;

    /**
     * Expected to be 1, 2 or 3; other values fall through the switches, so reloadList shows an
     * empty list and sort choices are not saved.
     */
    private int listMode;

    /**
     * The hosting activity must implement this, and onAttach enforces it.
     */
    public interface CereriFragmentListener {
        void onDataChanged();
    }

    // Bundled fragment arguments
    private final static String MODE_KEY = "show_action_button";
    /**
     * MODE_KEY holds the int list mode, and MODE_UPDATE holds a boolean asking for an immediate
     * status check in mode 1.
     */
    private final static String MODE_UPDATE = "should_update";


    /**
     * The dialog cannot be dismissed by back or an outside touch, so the user must press OK or
     * Cancel, and each listener decides how the action mode ends.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnClickListener cancelListener) {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.title_diag_confirm)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_ok, okListener)
                .setNeutralButton(R.string.dialog_cancel, cancelListener)
                .setCancelable(false)
                .create().show();
    }

    /**
     * Shows the spinner, then queues a single StatusCheckWorker run that waits for a connected
     * network. The observer is tied to the activity's lifecycle, and states are acted on only
     * while the fragment is added, because getString, reloadList and the listener need a host.
     */
    private void refreshStatus() {
        // check pending status:

        swipeRefresh.setRefreshing(true);

        // perform refresh

        final Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        final OneTimeWorkRequest work =
                new OneTimeWorkRequest.Builder(StatusCheckWorker.class)
                        .setConstraints(constraints)
                        .build();

        final WorkManager manager = WorkManager.getInstance();
        manager.enqueue(work);

        // The LiveData reports every state of this one request, including enqueued and running,
        // which the checks below ignore.
        LiveData<WorkInfo> workInfoListenable = manager.getWorkInfoByIdLiveData(work.getId());
        workInfoListenable.observe(getActivity(), new Observer<WorkInfo>() {
            @Override public void onChanged(@Nullable WorkInfo info) {
                if (isAdded()) {
                    // Only a successful run reloads and notifies the host; a failed run shows a
                    // connection error, and a cancelled run does neither but still stops the
                    // spinner below.
                    if (info != null&&info.getState() == WorkInfo.State.FAILED) {
                        Dialogs.showMessage(getActivity(), getString(R.string.msg_err_connection));
                    }
                    else if (info != null&&info.getState() == WorkInfo.State.SUCCEEDED){
                        reloadList();
                        listener.onDataChanged();
                    }
                }
                // The spinner stops once the check has ended, whether or not the fragment is still added.
                if (info == null || info.getState().isFinished()) swipeRefresh.setRefreshing(false);
            }
        });
    }

    /**
     * Re-reads the current mode's items from the store, sorts them with the saved comparator, and
     * hands them to the adapter together with the stored list of updated serials. It returns early
     * without a host because the store and preferences need the activity.
     */
    private void reloadList() {
        if (!isAdded() || isDetached()) return;

        FragmentActivity parent = getActivity();
        RequestStore store = RequestStore.getInstance(parent);
        List<TrackedItemDetail> requests = new ArrayList<TrackedItemDetail>();
        List<TrackedItem> items;

        switch (listMode) {
            case 1:
                items = store.getActive();
                requests = RgiUtils.convertAll(items);
                break;
            case 3:
                items = store.getWithdrawn();
                requests = RgiUtils.convertAll(items);
                break;
            case 2:
                items = store.getByWithdrawn(false);
                requests = RgiUtils.convertAll(items);
                break;
        }

        // For example, in mode 3 with nothing saved, getSavedSortId yields menu_sort_reg_date and
        // the list is sorted by received date.
        Collections.sort(requests, comparatorFor(getSavedSortId(parent)));

        adapter.setReadRequests(RgiUtils.loadUpdates(parent));
        adapter.setRequests(requests);
    }

    /**
     * Each checked id is cast to int and used as an adapter position, so this relies on the
     * adapter reporting positions as item ids. Items are deleted by serial, and the caller reloads
     * the list afterwards.
     */
    private void deleteSelected() {
        if (listView != null) {
            RequestStore store = RequestStore.getInstance(getActivity());
            for (long id : listView.getCheckedItemIds()) {
                TrackedItem item = adapter.getRequest((int)id);
                store.deleteBySerial(item.getSerial());
            }
        }
    }

    /**
     * Sets withdrawn on each checked item and writes it back, so in mode 2, which lists only
     * unwithdrawn items, they drop out on the next reload.
     */
    private void markSelectedRetrieved() {
        if (listView != null) {
            RequestStore store = RequestStore.getInstance(getActivity());
            for (long id : listView.getCheckedItemIds()) {
                TrackedItemDetail item = adapter.getRequest((int)id);
                item.setWithdrawn(true);
                store.update(item);
            }
        }
    }

    /**
     * Each mode has its own key in the sorting_preferences file with its own default: deadline for
     * mode 1, registration date for 3 and last change for 2. Other modes return last change
     * without reading preferences.
     */
    private int getSavedSortId(Activity parent) {
        String prefName = null;
        int defSortId = 0;
        SharedPreferences sp = parent.getSharedPreferences("sorting_preferences", Context.MODE_PRIVATE);

        switch (listMode) {
            case 1:
                prefName = "sort_trackings";
                defSortId = R.id.menu_sort_deadline;
                break;
            case 3:
                prefName = "sort_ridicate";
                defSortId = R.id.menu_sort_reg_date;
                break;
            case 2:
                prefName = "sort_resolved";
                defSortId = R.id.menu_sort_last_changed;
                break;
            default:
                return R.id.menu_sort_last_changed;
        }

        return sp.getInt(prefName, defSortId);
    }

    /**
     * Writes to the same per-mode key that getSavedSortId reads, and stores nothing for other
     * modes. commit writes synchronously before returning.
     */
    private void saveSortId(int sortId) {
        String prefName = null;

        SharedPreferences.Editor editor =
                getActivity().getSharedPreferences("sorting_preferences", Context.MODE_PRIVATE).edit();

        switch (listMode) {
            case 1:
                prefName = "sort_trackings";
                break;
            case 3:
                prefName = "sort_ridicate";
                break;
            case 2:
                prefName = "sort_resolved";
                break;
            default:
                return;
        }

        editor.putInt(prefName, sortId).commit();
    }

    /**
     * Maps a sort menu id to a TrackedItemDetail comparator, and any unknown id keeps the
     * last-event-date comparator. The raw Comparator type is why callers sort without generic
     * checks.
     */
    private Comparator comparatorFor(int menuSortId) {
        Comparator comparator = new TrackedItemDetail.ByLastEventDateComparator();
        switch (menuSortId) {
            case R.id.menu_sort_owner:
                comparator = new TrackedItemDetail.ByOwnerComparator();
                break;
            case R.id.menu_sort_rgi:
                comparator = new TrackedItemDetail.ByRequestNumberComparator();
                break;
            case R.id.menu_sort_last_changed:
                comparator = new TrackedItemDetail.ByLastEventDateComparator();
                break;
            case R.id.menu_sort_reg_date:
                comparator = new TrackedItemDetail.ByReceivedDateComparator();
                break;
            case R.id.menu_sort_deadline:
                comparator = new TrackedItemDetail.ByDeliveryDateComparator();
                break;
        }

        return comparator;
    }

    /**
     * The bundle should carry MODE_KEY and, for an immediate check, MODE_UPDATE. Setting them as
     * arguments lets them survive the framework recreating the fragment, and onCreate reads them
     * back.
     */
    public static CereriFragment newInstance(Bundle arguments) {
        CereriFragment fragment = new CereriFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_cereri, container, false);
        swipeRefresh = root.findViewById(R.id.cereri_swipe_ref_layout);
        swipeRefresh.setOnRefreshListener(this);

        listView = root.findViewById(android.R.id.list);

        listView.setEmptyView(root.findViewById(android.R.id.empty));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // Modal multiple choice starts an action mode when a row is long-pressed, and the listener
        // below supplies its delete and archive actions.
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(
                new AbsListView.MultiChoiceModeListener() {

                    @Override
                    public void onItemCheckedStateChanged(ActionMode mode,
                                                          int position, long id, boolean checked) {
                        // The title shows the running count: three checked rows give "3
                        // Selectat(e)".
                        mode.setTitle(listView.getCheckedItemCount() + " Selectat(e)");
                    }

                    @Override public boolean onActionItemClicked(final ActionMode mode,
                                                                 MenuItem item) {
                        String message;
                        DialogInterface.OnClickListener okListener, cancelListener;

                        switch (item.getItemId()) {
                            case R.id.action_delete:
                                message = getString(R.string.msg_confirm_delete);
                                // OK acts on the checked rows, reloads so the change shows, and
                                // only then finishes the mode, because finishing clears the
                                // checked ids that deleteSelected and markSelectedRetrieved read.
                                okListener = new DialogInterface.OnClickListener() {
                                    @Override public void onClick(DialogInterface dialog, int which) {
                                        deleteSelected();
                                        reloadList();
                                        mode.finish();
                                    }
                                };
                                cancelListener = new DialogInterface.OnClickListener() {
                                    @Override public void onClick(DialogInterface dialog, int which) {
                                        // Cancel also ends the action mode, so the selection is
                                        // dropped either way.
                                        mode.finish();
                                        dialog.dismiss();
                                    }
                                };
                                showConfirmDialog( message, okListener, cancelListener);
                                return true;
                            case R.id.action_archive:
                                message = getString(R.string.msg_confirm_ridica);
                                okListener = new DialogInterface.OnClickListener() {
                                    @Override public void onClick(DialogInterface dialog, int which) {
                                        markSelectedRetrieved();
                                        reloadList();
                                        mode.finish();
                                    }
                                };
                                cancelListener = new DialogInterface.OnClickListener() {
                                    @Override public void onClick(DialogInterface dialog, int which) {
                                        mode.finish();
                                        dialog.dismiss();
                                    }
                                };
                                showConfirmDialog( message, okListener, cancelListener);
                                return true;
                            default:
                                return false;
                        }
                    }
                    @Override
                    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                        MenuInflater inflater = actionMode.getMenuInflater();
                        inflater.inflate(R.menu.menu_list_selection, menu);
                        // Marking items retrieved is offered only in mode 2, so the other modes
                        // keep only delete.
                        if (listMode != 2)
                            menu.removeItem(R.id.action_archive);
                        return true;
                    }
                    @Override
                    public void onDestroyActionMode(ActionMode actionMode) {
                    }
                    @Override
                    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                        // Returning false tells the framework the menu was not changed after
                        // creation.
                        return false;
                    }
                });

        // Only mode 1 wires the add button to onClick; modes 2 and 3 hide it and swap the
        // empty-state image and text.
        switch (listMode) {
            case 1:
                root.findViewById(R.id.bt_add).setOnClickListener(this);
                break;
            case 2:
                // no add button!
                root.findViewById(R.id.bt_add).setVisibility(View.GONE);
                ((ImageView) root.findViewById(R.id.img_empty))
                        .setImageResource(R.drawable.ic_solved_big);
                ((TextView) root.findViewById(R.id.tv_empty))
                        .setText(R.string.msg_empty_list_resolved);
                break;
            case 3:
                // no add button!
                root.findViewById(R.id.bt_add).setVisibility(View.GONE);
                ((ImageView) root.findViewById(R.id.img_empty))
                        .setImageResource(R.drawable.ic_archive_big);
                ((TextView) root.findViewById(R.id.tv_empty))
                        .setText(R.string.msg_empty_list_retrieved);
                break;
        }

        return root;
    }

    @Override
    public void onRefresh() {
        // Pull to refresh starts a status check only in mode 1; in the other modes the spinner is
        // stopped at once so it does not stay visible.
        if (listMode == 1)
            refreshStatus();
        else
            swipeRefresh.setRefreshing(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1001 is the add screen's request code, and a result from the details screen (1002) only
        // reaches super.
        if (requestCode == 1001) {
            if (resultCode == Activity.RESULT_OK) {
                // A successful add reloads the list and records the current time as the last check
                // date.
                reloadList();
                // update settings
                RgiUtils.recordCheckDate(getContext(), System.currentTimeMillis());
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // If the host does not implement the listener, the rethrown exception names the context
        // that failed.
        try {
            listener = (CereriFragmentListener)context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement CereriFragmentListener");
        }
    }

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.menu_cerere_list, menu);

        // Modes 2 and 3 lose refresh and the deadline sort and relabel last change, matching
        // onRefresh and the per-mode defaults in getSavedSortId.
        if (listMode == 2
                || listMode == 3) {
            menu.removeItem(R.id.action_refresh);
            MenuItem sortItem = menu.findItem(R.id.action_sort);
            sortItem.getSubMenu().removeItem(R.id.menu_sort_deadline);
            MenuItem lastChangedItem = sortItem.getSubMenu().findItem(R.id.menu_sort_last_changed);
            if (lastChangedItem != null) lastChangedItem.setTitle(R.string.menu_sort_solved);
        }

        // mark selected sort item
        int savedSortId = getSavedSortId(getActivity());
        // The null check skips marking when the saved id has no item in this submenu.
        MenuItem savedMenuItem = menu.findItem(R.id.action_sort).getSubMenu().findItem(savedSortId);
        if (savedMenuItem != null) savedMenuItem.setChecked(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.menu_sort_owner:
            case R.id.menu_sort_rgi:
            case R.id.menu_sort_last_changed:
            case R.id.menu_sort_reg_date:
            case R.id.menu_sort_deadline:
                // A sort choice is checked, saved for this mode and applied by sorting the
                // adapter's current list in place, without reading the store again.
                item.setChecked(true);
                saveSortId(item.getItemId());
                //noinspection unchecked
                Collections.sort(adapter.getRequests(), comparatorFor(item.getItemId()));
                adapter.notifyDataSetChanged();
                return true;

            case R.id.action_refresh:
                refreshStatus();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
            // The mode is read from the arguments set in newInstance, with no null check on the
            // bundle.
            listMode = getArguments().getInt(MODE_KEY);

        // The saved sort is applied before the adapter is built, so the first display is already
        // in order.
        int savedSortId = getSavedSortId(getActivity());
        Comparator comparator = comparatorFor(savedSortId);


        RequestStore store = RequestStore.getInstance(getActivity());
        List<TrackedItemDetail> requests;
        List<TrackedItem> items;

        switch (listMode) {
            case 1:
                items = store.getActive();
                requests = RgiUtils.convertAll(items);
                Collections.sort(requests, comparator);
                // Only mode 1 passes true to the adapter; modes 2 and 3 pass false.
                adapter = new RequestListAdapter(getActivity(), requests, true);
                break;
            case 3:
                items = store.getWithdrawn();
                requests = RgiUtils.convertAll(items);
                Collections.sort(requests, comparator);
                adapter = new RequestListAdapter(getActivity(), requests, false);
                break;
            case 2:
                items = store.getByWithdrawn(false);
                requests = RgiUtils.convertAll(items);
                Collections.sort(requests, comparator);
                adapter = new RequestListAdapter(getActivity(), requests, false);
                break;
        }
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Posting defers refreshStatus to the swipe layout's message queue, so it runs after the
        // current setup pass and the spinner starts on a view that has been set up.
        if (listMode == 1
                && getArguments().getBoolean(MODE_UPDATE))
        // if launched with the update flag, invoke refresh
            swipeRefresh.post(new Runnable() {
                @Override
                public void run() {
                    refreshStatus();
                }
            });
    }

    @Override
    public void onClick(View view) {
        // Only the add button targets this handler, and only in mode 1; its result comes back to
        // onActivityResult with code 1001.
        Intent intent = new Intent(getActivity(), AddTrackedCerereActivity.class);
        startActivityForResult(intent, 1001);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        // The tapped request is put into the Intent whole, so TrackedItem must be a type that an
        // Intent extra can hold.
        TrackedItem request = adapter.getRequest(position);

        Intent intent = new Intent(getActivity(), ShowCerereDetailsActivity.class);
        intent.putExtra("com.selnolor.rgitracker.cerere", request);
        startActivityForResult(intent, 1002);

        // remove from updates if stored there
        List<String> updatedList = RgiUtils.loadUpdates(getActivity());
        // Opening a request removes its serial from the stored updates list and passes the new
        // list to the adapter; nothing is saved if the serial was not there.
        String serial = request.getSerial();
        if (updatedList.contains(serial)) {
            updatedList.remove(serial);
            RgiUtils.saveUpdates(getActivity(), updatedList);
            adapter.setReadRequests(updatedList);
        }
    }
}
