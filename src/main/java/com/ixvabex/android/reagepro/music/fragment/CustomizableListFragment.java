/*
 * List fragment whose view is a CustomizableListView configured from the fragment's arguments. An
 * adapter set before the view exists is held and applied in onActivityCreated. Item clicks are
 * forwarded to the overridable onListItemClick, which does nothing by default.
 */
package com.ixvabex.android.reagepro.music.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ixvabex.android.reagepro.music.widget.CustomizableListView;

public abstract class CustomizableListFragment extends CustomizableFragment {

    private ListAdapter _listAdapter;
    private CustomizableListView _viewList;
    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        CustomizableListView view =
                new CustomizableListView(inflater.getContext());
        // onActivityCreated finds this view again through the android.R.id.list id.
        view.setId(android.R.id.list);
        view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // Passes _viewList, which is assigned in onActivityCreated, rather than the parent
                // from the callback.
                CustomizableListFragment.this.onListItemClick(
                        _viewList, view, position, id);
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        _viewList = (CustomizableListView) getView().findViewById(android.R.id.list);
        _viewList.setConfiguration(getArguments());
        if (_listAdapter != null)
            _viewList.setAdapter(_listAdapter);
    }

    public void setListAdapter(ListAdapter adapter) {
        _listAdapter = adapter;
        // Before the view exists only the field is set, and onActivityCreated applies it later.
        if (_viewList != null)
            _viewList.setAdapter(adapter);
    }

    @SuppressWarnings("unused")
    public void onListItemClick(ListView l, View v, int position, long id) {
    }
}
