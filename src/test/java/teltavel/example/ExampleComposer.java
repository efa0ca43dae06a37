package teltavel.example;

import java.util.ArrayList;
import java.util.List;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.select.SelectorComposer;
import org.zkoss.zk.ui.select.annotation.Listen;
import org.zkoss.zk.ui.select.annotation.Wire;
import org.zkoss.zul.ListModelList;
import org.zkoss.zul.Listbox;

import teltavel.paging.TeltaVel;

/**
 * The example's composer: generates as many items as the pager's total size and shows the page
 * that each onTeltaVel event names.
 */
public class ExampleComposer extends SelectorComposer<Component> {
    private static final long serialVersionUID = 1L;

    @Wire
    private TeltaVel pager;
    @Wire
    private Listbox items;

    @Override
    public void doAfterCompose(Component comp) throws Exception {
        super.doAfterCompose(comp);
        show(0);
    }

    /** The event's data is the zero-based index of the page to show. */
    @Listen("onTeltaVel = #pager")
    public void onTeltaVel(Event event) {
        show((Integer) event.getData());
    }

    @Listen("onClick = #resetBtn")
    public void onReset() {
        pager.reset();
        show(0);
    }

    private void show(int page) {
        List<String> shown = new ArrayList<String>();
        int first = page * pager.getPageSize();
        for (int i = first; i < Math.min(pager.getTotalSize(), first + pager.getPageSize()); i++) {
            shown.add("Item " + (i + 1));
        }
        items.setModel(new ListModelList<String>(shown));
    }
}
