/*
 * Exercises PaginatedListAdapter with a page loader the test controls, without the server. The
 * first test answers pages asynchronously on the main looper and walks every row forward and then
 * back. The second holds the answers back and delivers them after a refresh. The adapter is an
 * anonymous subclass whose view hooks do nothing, because only counts and items are checked.
 */
package co.zentedor.android.adapter;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import co.zentedor.android.ServerTest;
import co.zentedor.android.adapter.PaginatedListAdapter.Config;
import co.zentedor.android.ddp.DDPListener;
import co.zentedor.android.model.Pin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PaginatedListAdapterTest extends ServerTest {

    /** Pages of 2, 2 in memory: the window slides to the end and back, whether the last page is short or full. */
    @Test
    public void windowSlidesToTheLastPageAndBack() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        for (int total : new int[] {5, 6}) {
            // A bulk size of 2 with 2 pages in memory caps the items held at 4, which the
            // assertion after the forward walk checks.
            Config<Pin> config = new Config<Pin>().setBulkSize(2).setPagesInMemory(2).setItemsBeforeLoading(1)
                    .setPageLoader((page, bulkSize, listener) -> {
                        List<Map<String, Object>> pins = new ArrayList<>();
                        // Pages are numbered from 1: page p returns indices (p-1)*2 up to p*2-1,
                        // cut at total, so with a total of 5, page 3 holds only p4; max(0, ...)
                        // keeps a page below 1 from starting at a negative index.
                        for (int i = Math.max(0, (page - 1) * bulkSize); i < Math.min(total, page * bulkSize); i++) {
                            pins.add(Map.of("_id", "p" + i));
                        }
                        // answers later, on the main thread
                        new Handler(Looper.getMainLooper()).post(() -> listener.onResult(Map.of("result", pins)));
                    });
            PaginatedListAdapter<Pin> adapter = adapter(activity, config);
            for (int i = 0; i < total; i++) {
                shows(adapter, i);
            }
            // The count grows to the full total even though only 4 items stay in memory.
            waitFor(total + " loaded", () -> adapter.getCount() == total);
            assertEquals(4, adapter.getItems().size());
            // Walking back down needs the pages dropped from memory to come back, row by row, down
            // to p0.
            for (int i = total - 1; i >= 0; i--) {
                shows(adapter, i);
            }
        }
    }

    /** A refresh while page 1 is on its way: the late answer to the request before it is dropped. */
    @Test
    public void refreshDropsTheLateAnswerToTheRequestBeforeIt() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<DDPListener> requests = new CopyOnWriteArrayList<>();
        // The loader never answers on its own; each request's listener is stored so the test can
        // answer the requests in any order.
        PaginatedListAdapter<Pin> adapter = adapter(activity, new Config<Pin>().setPageLoader((page, bulkSize, listener) -> requests.add(listener)));
        waitFor("page 1", () -> requests.size() == 1);
        adapter.refresh();
        waitFor("page 1 again", () -> requests.size() == 2);
        // The first request's answer arrives after the refresh and must be ignored; only the
        // second request's "new" item is kept.
        requests.get(0).onResult(Map.of("result", List.of(Map.of("_id", "old"))));
        requests.get(1).onResult(Map.of("result", List.of(Map.of("_id", "new"))));
        settle();
        assertEquals(1, adapter.getCount());
        assertEquals("new", adapter.getItem(0).id.getValue());
    }

    private static PaginatedListAdapter<Pin> adapter(Activity activity, Config<Pin> config) {
        return new PaginatedListAdapter<Pin>(Pin.class, activity, config, true) {
            @Override
            protected void onPreLoadPage() {
            }

            @Override
            public long getItemId(int position) {
                // The position serves as the id; nothing here relies on real ids.
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return convertView;
            }
        };
    }

    /** Asks for the row as a list does, once the count holds it. */
    private static void shows(PaginatedListAdapter<Pin> adapter, int position) throws Exception {
        // The message captures the count at the time of the call, which shows where a stalled wait
        // stopped.
        waitFor(adapter.getCount() + " pins, row " + position, () -> adapter.getCount() > position && adapter.getItem(position) != null
                && adapter.getItem(position).id.getValue().equals("p" + position));
    }
}
