package co.zentedor.android.adapter;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.BaseAdapter;

import co.zentedor.android.ddp.DDPListener;
import co.zentedor.android.ddp.DDPState;
import co.zentedor.android.model.Record;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Allowing only a certain # of pages of items to be loaded and cached in memory
 * Easier and efficient to add/remove objects from memory
 *
 * @param <T> Type of object that the adapter to work with
 */
public abstract class PaginatedListAdapter<T extends Record> extends BaseAdapter {

    private static final String TAG = "PaginatedListAdapter";

    private final int BULK_SIZE; // How many items to load at a time
    private final int PAGES_IN_MEMORY;
    private final int ITEMS_LEFT_BEFORE_LOADING_NEW_PAGE;

    // This object would know where to get new pages
    private final PageLoader<T> PAGE_LOADER;
    /** Max # top items to keep in memory */
    private final int RANGE_SIZE;

    protected Activity activity;

    private List<T> items;

    private List<T> backupItems;

    /** This is the size of the list currently loaded (in the spot of the overall list) */
    protected int itemsLoaded;
    /** Highest page loaded so far when loading forward */
    private int pageLoaded;

    /** Tracking if currently loading a page */
    private boolean currentlyLoading;
    /** Page that was loaded most recently */
    private int lastLoadedPage;

    /** Model type of the items */
    protected Class<T> klass;

    /** Total # of items in the server */
    private int totalItems;
    private int lastPageItemsCount;

    /** Index of item in RANGE that's displayed first */
    private int rangeStartAt;
    /** Index of item in RANGE that's displayed last */
    private int rangeEndAt;
    private int currentPage;
    private int lastPage;

    protected String query;

    protected boolean isRefreshing;
    protected AsyncTask<Integer, Void, Void> pageLoader;

    public static class Config<T> {

        /** No-op loader used until one is set */
        private PageLoader pageLoader = new PageLoader() {
            @Override
            public void loadPage(int page, int bulkSize, DDPListener ddpListener) {
            }
        };

        public int bulkSize = 20;
        public int pagesInMemory = 3;
        public int itemsBeforeLoading = 20;


        public Config<T> setPageLoader(PageLoader<T> pageLoader) {
            this.pageLoader = pageLoader;
            return this;
        }

        public Config<T> setBulkSize(int bulkSize) {
            this.bulkSize = bulkSize;
            return this;
        }

        public Config<T> setPagesInMemory(int pagesInMemory) {
            this.pagesInMemory = pagesInMemory;
            return this;
        }

        public Config<T> setItemsBeforeLoading(int itemsBeforeLoading) {
            this.itemsBeforeLoading = itemsBeforeLoading;
            return this;
        }
    }

    public PaginatedListAdapter(Class<T> klass, Activity activity, Config<T> config, boolean loadFirstPage) {
        // Values are copied from the Config once, so changing the Config after construction has no
        // effect on this adapter.
        this.BULK_SIZE = config.bulkSize;
        this.PAGES_IN_MEMORY = config.pagesInMemory;
        this.ITEMS_LEFT_BEFORE_LOADING_NEW_PAGE = config.itemsBeforeLoading;
        this.PAGE_LOADER = config.pageLoader;
        // The window size is pages times page size. The defaults give 20 × 3 = 60 items, and
        // PinsAdapter gives 25 × 4 = 100.
        this.RANGE_SIZE = BULK_SIZE * PAGES_IN_MEMORY;

        this.activity = activity;

        isRefreshing = false;

        this.klass = klass;

        // init() must run before the first load, because it sets currentPage to 1 and resets the
        // -1 markers that loadPage reads.
        init();

        if(loadFirstPage) {
            loadPage(currentPage, true);
        }
    }

    /**
     * Should be called when reset happens
     */
    protected void init() {
        this.items = new ArrayList<>();
        backupItems = null;
        currentlyLoading = false;
        pageLoaded = 0;
        itemsLoaded = 0;
        lastLoadedPage = -1;

        // -1 means unknown. It stays -1 until a short page has been seen.
        totalItems = -1;
        lastPageItemsCount = -1;

        rangeStartAt = 0;
        rangeEndAt = 0;

        currentPage = 1;
        // -1 until a page returns fewer than BULK_SIZE items. A final page that is exactly full is
        // only detected by a later, shorter or empty page.
        lastPage = -1;
    }

    /**
     * After the new items are loaded. If there's a need to do something with them
     * @param newlyAddedItems items that are loaded
     */
    protected void onPostLoadPage(List<T> newlyAddedItems) {
        isRefreshing = false;
    }

    public List<T> getItems() {
        return items;
    }

    /**
     * Resets the adapter and reloads from the first page
     */
    public void refresh() {
        isRefreshing = true;

        // The running task is cancelled before init() clears currentlyLoading, so the reload below
        // is not skipped as a duplicate, and its late result is dropped.
        if(pageLoader != null) {
            pageLoader.cancel(true);
        }

        init();

        loadPage(currentPage, true);
    }

    public boolean hasItem(T item) { return items.contains(item); }

    public int getItemPosition(T item) { return items.indexOf(item); }

    public void addItem(T item) {
        addItem(0, item);
    }

    /**
     * @param position - Position in the list of items (shouldn't specify its position in the displayed list)
     * @param item
     */
    public void addItem(int position, T item) {
        // The index is into the in-memory window, not the displayed row. The count still grows by
        // one.
        getItems().add(position, item);
        addItem();
    }

    public void removeItem(T item) {
        getItems().remove(item);
        removeItem();
    }

    public void removeItem(int position) {
        getItems().remove(position);
        removeItem();
    }

    private void removeItem() {
        itemsLoaded--;
        notifyDataSetChanged();
    }

    private void addItem() {
        itemsLoaded++;
        notifyDataSetChanged();
    }

    private void loadPage(int page, DDPListener ddpListener) {

        // A connection is requested before every page request.
        DDPState.getInstance().connectIfNeeded();

        // A query is only applied when it has at least two characters and the loader accepts
        // queries. Otherwise the unfiltered page is loaded.
        if(query != null && query.length() > 1 && PAGE_LOADER instanceof PageLoaderWithQuery) {
            ((PageLoaderWithQuery)PAGE_LOADER).loadPage(query, page, BULK_SIZE, ddpListener);
        } else {
            PAGE_LOADER.loadPage(page, BULK_SIZE, ddpListener);
        }

    }

    /**
     * Keep at most PAGES_IN_MEMORY pages in memory
     * When coming forward => remove first page.
     * When going backwards => remove last page.
     * @param page To load
     * @param forward true - if loading page forward
     */
    public void loadPage(final int page, final boolean forward) {

        // Only one load runs at a time. Requests made meanwhile are dropped, not queued, and
        // getItem() asks again on a later call.
        if(currentlyLoading) {
            return;
        }

        // This flag is cleared only in the result callback or by init(). If the loader never calls
        // back, no more pages load until refresh().
        currentlyLoading = true;

        // The task is kept so that refresh() can cancel it.
        pageLoader = new AsyncTask<Integer, Void, Void>() {

            protected List<T> newlyAddedItems;

            @Override
            protected void onPreExecute() {
                onPreLoadPage();
            }

            @Override
            protected Void doInBackground(Integer... params) {
                final int page = params[0];

                loadPage(page, new DDPListener() {
                    @Override
                    public void onResult(Map<String, Object> resultFields) {
                        // The task returns once the request is sent, so a result that arrives
                        // after refresh() cancelled it belongs to the list from before the reset.
                        if (isCancelled()) {
                            return;
                        }

                        Log.v("Is connected", resultFields + "");
                        List<Map<String, Object>> list = (List<Map<String, Object>>) resultFields.get("result");
                        List<T> results = new ArrayList<>();

                        for (Map<String, Object> obj: list) {
                            results.add((T) Record.buildInstance(klass, obj));
                        }

                        // This is a snapshot taken before the merge. The growth of the list
                        // afterwards is the number of new items this page added.
                        int currentLength = items.size();
                        int futureItemsLoaded = itemsLoaded;

                        if (results != null) {
                            // LinkedHashSet drops duplicates by equals/hashCode and keeps arrival
                            // order. Records already in memory are not added twice or counted
                            // twice.
                            LinkedHashSet<T> newList = new LinkedHashSet<>(results);

                            newlyAddedItems = new ArrayList<>(newList);

                            LinkedHashSet<T> currentList = new LinkedHashSet<>(items);

                            /**
                             * If current page being loaded does not have a full page worth of records
                             */
                            if (newList.size() < BULK_SIZE && lastPage == -1) {
                                lastPage = page;
                            }

                            /**
                             * Merge results to currently loaded list
                             */
                            if (forward) {
                                /* Adding item to tail since loading forward */
                                currentList.addAll(newList);
                            } else {
                                /**
                                 * Put back the items set aside when the last page was loaded
                                 */
                                if (lastPage != -1 && lastLoadedPage == lastPage && backupItems != null) {
                                    // Going back from the last page restores the head items, if any, that
                                    // were set aside when that page pushed them out.
                                    newList.addAll(backupItems);
                                }

                                /**
                                 * Add rest of previously loaded items to tail of newly fetched list
                                 */
                                newList.addAll(currentList);

                                /**
                                 * Continue with the merged list
                                 */
                                currentList = newList;
                            }

                            int currentListSize = currentList.size();

                            int pageItemsLength = currentListSize - currentLength;

                            if(forward) {
                                // The total only grows for forward pages beyond the highest page
                                // loaded so far. Re-fetching an earlier page leaves it unchanged.
                                if (page > pageLoaded) {
                                    futureItemsLoaded += pageItemsLength;
                                    pageLoaded = Math.max(page, pageLoaded);
                                }
                            }

                            if(lastPage != -1) {
                                // totalItems and lastPageItemsCount are fixed the first time the
                                // end is known.
                                if(totalItems == -1) {
                                    totalItems = futureItemsLoaded;
                                    lastPageItemsCount = pageItemsLength;
                                }
                            }

                            int startIndex, lastIndex;
                            List<T> finalList;

                            // Example: RANGE_SIZE 100 and 125 merged items give diff 25. Forward
                            // keeps 25..124, and backward keeps 0..99.
                            if (currentListSize > RANGE_SIZE) {

                                ArrayList<T> tmp = new ArrayList<>(currentList);

                                int diff = currentListSize - RANGE_SIZE;

                                /**
                                 * Item was added at the tail - when procedural loading is forward
                                 */
                                if(forward) {
                                    //Take items from the head by the number of items added
                                    startIndex = diff;
                                    lastIndex = currentListSize;

                                    if (lastPage != -1 && lastPage == page) {
                                        // The head items are taken before the trim that removes
                                        // them, so they can be restored when scrolling back.
                                        backupItems = tmp.subList(0, lastPageItemsCount);
                                    }

                                    //Keep only RANGE_SIZE items in memory
                                    finalList = tmp.subList(Math.max(0, startIndex), lastIndex);

                                    // This converts the end index to one relative to the trimmed
                                    // window: 125 - 1 - 25 = 99.
                                    lastIndex = lastIndex - 1 - startIndex; //new last - new first
                                } else {
                                    //Take items from the tail by the number of items added
                                    startIndex = 0;
                                    lastIndex = currentListSize - diff;
                                    finalList = tmp.subList(startIndex, lastIndex);

                                    // A negative start moves rangeStartAt back by the number of
                                    // items prepended and then trimmed from the tail.
                                    startIndex = startIndex - diff;
                                    lastIndex = lastIndex - 1;
                                }

                            } else {
                                startIndex = 0;
                                // Without trimming, the window keeps its start, and the last
                                // index within it is the merged size minus one.
                                lastIndex = currentListSize - 1;
                                finalList = new ArrayList<>(currentList);
                            }

                            items = finalList;
                            //Tracking what page was last loaded
                            lastLoadedPage = page;
                            // rangeStartAt is the absolute position of items.get(0), and
                            // rangeEndAt is the absolute position of its last element.
                            rangeStartAt = rangeStartAt + startIndex;
                            rangeEndAt = rangeStartAt + lastIndex;
                            currentlyLoading = false;

                            final int finalFutureItemsLoaded = futureItemsLoaded;
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The count and the change notification are applied together
                                    // on the UI thread, so the list never sees a count without its
                                    // notification.
                                    itemsLoaded = finalFutureItemsLoaded;
                                    notifyDataSetChanged();
                                    onPostLoadPage(newlyAddedItems);
                                }
                            });
                        }
                    }
                });

                return null;
            }
        }.execute(page);
    }

    @Override
    public int getCount() {
        // This is the number of items loaded so far, not the window size. Rows outside the window
        // come back null from getItem().
        return itemsLoaded;
    }

    public boolean isCurrentlyLoading() { return currentlyLoading; }

    @Override
    public T getItem(int position) {
        /**
         * Check range of items loaded and see if there's a need to load more
         */
        currentPage = position / BULK_SIZE + 1;

        // Loads forward when within ITEMS_LEFT_BEFORE_LOADING_NEW_PAGE of the window end and the
        // end is not reached. With rangeEndAt 99 and BULK_SIZE 25, it requests page 100/25 + 1 =
        // 5.
        if(!currentlyLoading && (totalItems == -1 || rangeEndAt < totalItems - 1) && position >= rangeEndAt - ITEMS_LEFT_BEFORE_LOADING_NEW_PAGE) {
            loadPage(((rangeEndAt + 1) / BULK_SIZE) + 1, true);
        } else if(!currentlyLoading && rangeStartAt > 0 && position <= rangeStartAt) {
            // Loads backward when scrolled to the window start. With rangeStartAt 25 and BULK_SIZE
            // 25, it requests page 1.
            loadPage(rangeStartAt / BULK_SIZE, false);
        }

        // Positions outside the in-memory window return null.
        if(position - rangeStartAt < items.size() && position - rangeStartAt >= 0) {
            return items.get(position - rangeStartAt);
        } else {
            return null;
        }
    }

    public String getQuery() {
        // Never returns null. An unset query reads as "".
        return query == null ? "" : query;
    }

    public boolean hasQuery() {
        return query != null;
    }

    public void search(String query) {
        // A new query, or null, restarts paging from page 1.
        this.query = query;

        refresh();
    }

    /**
     * Allows extending class to take action/show loader before page loading
     */
    protected abstract void onPreLoadPage();

    public interface PageLoader<T> {
        void loadPage(int page, int bulkSize, DDPListener ddpListener);
    }

    public interface PageLoaderWithQuery<T> extends PageLoader<T> {
        void loadPage(String query, int page, int bulkSize, DDPListener ddpListener);
    }
}
