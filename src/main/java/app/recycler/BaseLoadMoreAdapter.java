/*
 * Lays out a RecyclerView as header views, then data rows supplied by a subclass, then an optional
 * single footer row that reflects a load-more status. Headers take positions 0 to headerCount-1,
 * data follows them, and a shown footer sits at headerCount + dataCount. Subclasses provide
 * getDataCount, createDataViewHolder and bindDataItem, and must keep data view types below
 * HEADER's value. The footer row is a FrameLayout whose child is replaced on every bind, using a
 * factory cached per status. setFooterStatus shows the footer and posts a refresh of that row.
 */
package app.recycler;

import android.os.Handler;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.fenrivel.hulovpn.R;
import com.fenrivel.hulovpn.views.ultimaterecyclerview.UltimateRecyclerAdapterFooterStatus;
import com.fenrivel.hulovpn.views.ultimaterecyclerview.UltimateRecyclerAdapterStatus;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseLoadMoreAdapter extends RecyclerView.Adapter {
    /**
     * Decides which footer layout bindFooter inflates; reset puts it back to FOOTER_DEFAULT.
     */
    protected UltimateRecyclerAdapterFooterStatus footerStatus = UltimateRecyclerAdapterFooterStatus.FOOTER_DEFAULT;
    /**
     * Caches footer factories by status value, so each status builds its factory only once per
     * adapter. Each bind still inflates a new view from it.
     */
    private SparseArray<ItemViewFactory> footerFactories = new SparseArray<>();
    /**
     * The size of this list, not getDataCount, decides where isFooterPosition starts.
     */
    protected List items = new ArrayList();
    /**
     * Header views in display order. bindHeader moves each view into the holder that shows it.
     */
    private List<View> headerViews = new ArrayList<>();
    private boolean footerShown = false;
    /**
     * While this is false, showFooter does nothing.
     */
    private boolean footerEnabled = true;

    /**
     * The no-argument Handler binds to the constructing thread's Looper, so the adapter must be
     * built on a thread that has one.
     */
    private Handler handler = new Handler();

    /**
     * Inserts the footer row at index headerCount + dataCount; for example, 2 headers and 10 data
     * rows put it at 12. Later calls do nothing until reset.
     */
    public void showFooter() {
        if (footerEnabled && !footerShown) {
            footerShown = true;
            notifyItemInserted(getHeaderCount() + getDataCount());
        }
    }

    /**
     * Clears headers and items and hides the footer without notifying RecyclerView. The cached
     * footer factories are kept.
     */
    public void reset() {
        if (headerViews != null) {
            headerViews.clear();
        }
        if (items != null) {
            items.clear();
        }
        this.footerShown = false;
        footerStatus = UltimateRecyclerAdapterFooterStatus.FOOTER_DEFAULT;
    }

    /**
     * Color resource id handed to each footer factory the first time it is created. Subclasses may
     * override it.
     */
    protected int getFooterBackgroundColor() {
        return R.color.foot_bg_color;
    }

    public int getItemsSize() {
        return items.size();
    }

    @Override
    public int getItemCount() {
        // For example, 1 header, 5 data rows and a shown footer give 7.
        return getDataCount() + getFooterCount() + getHeaderCount();
    }

    @Override
    public final int getItemViewType(int position) {
        if (isHeaderPosition(position)) {
            return UltimateRecyclerAdapterStatus.HEADER.getValue();
        } else if (isFooterPosition(position)) {
            return UltimateRecyclerAdapterStatus.FOOTER.getValue();
        } else {
            // Moves the position past the headers; with 2 headers, adapter position 5 is data
            // index 3.
            int dataViewType = getDataViewType(position - getHeaderCount());
            if (dataViewType >= UltimateRecyclerAdapterStatus.HEADER.getValue()) {
                throw new IllegalStateException("viewType最大值不能超过UltimRecyclerAdapterStatus.HEADER的值");
            } else {
                return dataViewType;
            }
        }
    }

    public int getFooterCount() {
        return footerShown ? 1 : 0;
    }

    public int getHeaderCount() {
        return headerViews == null ? 0 : headerViews.size();
    }

    public abstract int getDataCount();

    /**
     * By default every data row has type 0.
     */
    public int getDataViewType(int position) {
        return 0;
    }

    public abstract void bindDataItem(RecyclerView.ViewHolder holder, int position);

    /**
     * Acts only when the holder's view is a FrameLayout, as FooterViewFactory creates. On first
     * use of a status it creates and caches that status's factory with the footer color. It then
     * inflates a fresh view and swaps it in.
     */
    public void bindFooter(RecyclerView.ViewHolder holder, int position) {
        View footerView = null;
        if (holder.itemView instanceof FrameLayout) {
            FrameLayout frameLayout = (FrameLayout) holder.itemView;
            switch (footerStatus) {
                case FOOTER_END:
                    if (footerFactories.get(footerStatus.getValue()) == null) {
                        ItemViewFactory itemViewFactory = new EndFooterFactory(frameLayout.getContext());
                        itemViewFactory.setBackgroundColor(getFooterBackgroundColor());
                        footerFactories.put(footerStatus.getValue(), itemViewFactory);
                    }
                    footerView = footerFactories.get(footerStatus.getValue()).createView();
                    break;
                case FOOTER_END_EMPTY:
                    if (footerFactories.get(footerStatus.getValue()) == null) {
                        ItemViewFactory itemViewFactory = new EmptyEndFooterFactory(frameLayout.getContext());
                        itemViewFactory.setBackgroundColor(getFooterBackgroundColor());
                        footerFactories.put(footerStatus.getValue(), itemViewFactory);
                    }
                    footerView = footerFactories.get(footerStatus.getValue()).createView();
                    break;
                case FOOTER_LOADING_FINISH:
                    if (footerFactories.get(footerStatus.getValue()) == null) {
                        ItemViewFactory itemViewFactory = new FinishFooterFactory(frameLayout.getContext());
                        itemViewFactory.setBackgroundColor(getFooterBackgroundColor());
                        footerFactories.put(footerStatus.getValue(), itemViewFactory);
                    }
                    footerView = footerFactories.get(footerStatus.getValue()).createView();
                    break;
                case FOOTER_LOADING_MORE:
                    if (footerFactories.get(footerStatus.getValue()) == null) {
                        ItemViewFactory itemViewFactory = new LoadingMoreFooterFactory(frameLayout.getContext());
                        itemViewFactory.setBackgroundColor(getFooterBackgroundColor());
                        footerFactories.put(footerStatus.getValue(), itemViewFactory);
                    }
                    footerView = footerFactories.get(footerStatus.getValue()).createView();
                    break;
                // Covers FOOTER_DEFAULT and any status not listed above.
                default:
                    if (footerFactories.get(footerStatus.getValue()) == null) {
                        ItemViewFactory itemViewFactory = new DefaultFooterFactory(frameLayout.getContext());
                        itemViewFactory.setBackgroundColor(getFooterBackgroundColor());
                        footerFactories.put(footerStatus.getValue(), itemViewFactory);
                    }
                    footerView = footerFactories.get(footerStatus.getValue()).createView();
                    break;
            }
            // Clearing first means a rebind under a new status leaves only the new footer child.
            frameLayout.removeAllViews();
            if (footerView != null) {
                frameLayout.addView(footerView);
            }
        }
    }

    /**
     * The adapter position equals the header index because headers come first.
     */
    public void bindHeader(RecyclerView.ViewHolder holder, int position) {
        View view = headerViews.get(position);
        // A view can have only one parent and addView throws if it already has one. So a header
        // recycled into another holder is detached from the old one first.
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        if (holder.itemView instanceof FrameLayout) {
            ((FrameLayout) holder.itemView).removeAllViews();
            ((FrameLayout) holder.itemView).addView(view);
        }
    }

    public abstract RecyclerView.ViewHolder createDataViewHolder(ViewGroup parent, int viewType);

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        UltimateRecyclerAdapterStatus type = UltimateRecyclerAdapterStatus.fromValue(viewType);

        switch (type) {
            case HEADER:
                return new HeaderViewFactory(parent.getContext()).createHeaderViewHolder();
            case FOOTER:
                return new FooterViewFactory(parent.getContext()).createFooterViewHolder();
            default:
                return createDataViewHolder(parent, viewType);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (isHeaderPosition(position)) {
            bindHeader(holder, position);
        } else if (isFooterPosition(position)) {
            bindFooter(holder, position);
        } else {
            bindDataItem(holder, position - getHeaderCount());
        }
    }

    /**
     * Only staggered-grid layout params carry a full-span flag; holders in other layouts are left
     * as they are.
     */
    protected void setFullSpan(RecyclerView.ViewHolder holder) {
        if (holder.itemView.getLayoutParams() instanceof StaggeredGridLayoutManager.LayoutParams) {
            ((StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams()).setFullSpan(true);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            final GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    int type = getItemViewType(position);
                    UltimateRecyclerAdapterStatus viewType = UltimateRecyclerAdapterStatus.fromValue(type);
                    switch (viewType) {
                        case NONE:
                            return 1;
                        default:
                            return gridLayoutManager.getSpanCount();
                    }
                }
            });
        }
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        int type = holder.getItemViewType();
        UltimateRecyclerAdapterStatus viewType = UltimateRecyclerAdapterStatus.fromValue(type);
        switch (viewType) {
            case NONE:
                break;
            default:
                setFullSpan(holder);
        }
    }

    /**
     * Shows the footer and sets its status; if the status changed while the footer
     * is shown, the footer row is refreshed.
     */
    public void setFooterStatus(UltimateRecyclerAdapterFooterStatus footerStatus) {
        // Runs first, so footerShown is true below unless the footer is disabled.
        showFooter();
        if (footerStatus != this.footerStatus) {
            if (footerShown) {
                // Posting defers the notification until after footerStatus is assigned below, so
                // the rebind inflates the new status's view.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        BaseLoadMoreAdapter.this.notifyItemChanged(getHeaderCount() + getDataCount());
                    }
                });
            }
        }
        this.footerStatus = footerStatus;
    }

    /**
     * A null list becomes an empty one. The given list is stored by reference and every row is
     * redrawn.
     */
    public void setItems(List items) {
        if (items == null) items = new ArrayList();
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Any position at or past headers plus items.size() counts as footer; for example, 1 header
     * and 4 items make position 5 onward the footer.
     */
    public boolean isFooterPosition(int position) {
        return position >= headerViews.size() + getItemsSize();
    }

    /**
     * Headers are exactly the first headerViews.size() positions.
     */
    public boolean isHeaderPosition(int position) {
        return position < headerViews.size();
    }
}
