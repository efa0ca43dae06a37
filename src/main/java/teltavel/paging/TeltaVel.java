/*
 * Implements a ZK macro pager that keeps a zero-based active page consistent with a page count
 * derived from the total item count and the page size. Setup is deferred to a posted onCreateLater
 * event, which wires the child components, fills the page-size list and does the first render.
 * Until then updateUI returns at once, so setters only store values. Button, page box and page
 * list handlers clamp the target through goToPage, redraw through updateUI, then post an
 * onTeltaVel event whose data is the page index.
 */
package teltavel.paging;

import org.zkoss.zk.ui.HtmlMacroComponent;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.util.ConventionWires;
import org.zkoss.zul.Button;
import org.zkoss.zul.Intbox;
import org.zkoss.zul.Label;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.Toolbarbutton;

/**
 * Pager macro whose page index is zero-based internally and one-based on screen. Each navigation
 * posts an "onTeltaVel" event carrying the target page index.
 */
public class TeltaVel extends HtmlMacroComponent {
    private static final long serialVersionUID = 6847694718363626899L;
    /* 所有资料总条数 */
    private int _totalSize;
    /* 是否详细显示 */
    private boolean _detailed;
    /* 当前页 */
    private int _activePage;
    /* 总页数 */
    private int _pageCount;
    /* 每页显示多少条记录 */
    private int _pageSize = 15;
    /* 切换至下拉列表式页码跳转，否则为按钮跳转 */
    private boolean _useSelectPage = false;
    /* 详细显示的样式 */
    private String _detailTemplate = "Displaying {0} of {1} of {2} items";
    /* 分页大小数组 */
    private String _pageSizeArr = "5, 15, 20, 25, 40";

    /**
     * Filled by ConventionWires.wireVariables from this macro's components whose ids match the
     * field names; they stay null until doCreateLater has run.
     */
    private Listbox pageSizeLst;
    private Listbox pageActiveLst;
    /* 第一页按钮 */
    private Button firstBtn;
    /* 上一页按钮 */
    private Button prevBtn;
    /* 下一页按钮 */
    private Button nextBtn;
    /* 最后一页按钮 */
    private Button lastBtn;
    /* 刷新按钮 */
    private Toolbarbutton reloadBtn;
    /* 显示自定义文本 */
    private Label detailLab;
    /* 显示总页数 */
    private Label lblTotalPage;
    /* 当前页码,与按钮配合使用 */
    private Intbox txtPageIndex;

    /* 第一页按钮图标 */
    private String _fisrtImageSrc = "~./teltavel/images/pagination_first.png";
    /* 上一页按钮图标 */
    private String _prevImageSrc = "~./teltavel/images/pagination_prev.png";
    /* 下一页按钮图标 */
    private String _nextImageSrc = "~./teltavel/images/pagination_next.png";
    /* 最后一页按钮图标 */
    private String _lastImageSrc = "~./teltavel/images/pagination_last.png";

    /* 第一页不可用按钮图标 */
    private String _fisrtImageDisSrc = "~./teltavel/images/pagination_first_dis.png";
    /* 上一页不可用按钮图标 */
    private String _prevImageDisSrc = "~./teltavel/images/pagination_prev_dis.png";
    /* 下一页不可用按钮图标 */
    private String _nextImageDisSrc = "~./teltavel/images/pagination_next_dis.png";
    /* 最后一页不可用按钮图标 */
    private String _lastImageDisSrc = "~./teltavel/images/pagination_last_dis.png";

    /**
     * Set once doCreateLater has wired the children; before that updateUI returns at once, because
     * every UI field it touches would still be null.
     */
    boolean _init = false;

    /**
     * Posts onCreateLater rather than doing the setup here, so the wiring and first render run in
     * a later event pass instead of inside onCreate.
     */
    public void onCreate() {
        addEventListener("onCreateLater", new EventListener() {
            public void onEvent(Event event) throws Exception {
                doCreateLater();
            }
        });
        Events.postEvent("onCreateLater", this, null);
    }

    private void doCreateLater() throws Exception {
        ConventionWires.wireVariables(this, this);
        // Routes child events to the handlers named event$id, such as onClick$firstBtn or
        // onOK$txtPageIndex.
        ConventionWires.addForwards(this, this);
        // The trailing comma lets each pass cut at the next comma. Example: "5, 15" becomes "5,
        // 15,"; pass one parses 5 and leaves "15,", pass two parses 15 and leaves an empty string,
        // which ends the loop.
        String pageSizeArr = _pageSizeArr + ",";
        pageSizeLst.getItems().clear();
        do {
            int tmpPageSize = 0;
            int indexOfComma = pageSizeArr.indexOf(",");
            try {
                tmpPageSize = Integer.parseInt(pageSizeArr.substring(0, indexOfComma).trim());
            } catch (NumberFormatException e) {
                // A non-numeric entry aborts the whole setup, with the configured string in the
                // message.
                throw new Exception(_pageSizeArr + ": Incorrect pageSizeArr property of teltavel component!\n" + e.getMessage());
            }
            pageSizeArr = pageSizeArr.substring(indexOfComma + 1).trim();
            Listitem itemLst = new Listitem(Integer.toString(tmpPageSize), tmpPageSize);
            // Only entries equal to the current _pageSize are marked selected; if none matches,
            // the list starts with no selection.
            if (tmpPageSize == _pageSize) {
                itemLst.setSelected(true);
            }
            pageSizeLst.getItems().add(itemLst);
        } while (pageSizeArr.indexOf(",") > -1);
        reloadBtn.setClass("fa fa-refresh");
        reloadBtn.setStyle(" background: 0;"
                + "border: none;"
                + "width: 70%;height: 70%;");
        // Set before updateUI, or the first render would be skipped.
        _init = true;

        this.setStyle("");
        this.setSclass("");
        updateUI();
        // Only one page control stays visible: either the dropdown of page numbers, or the number
        // box together with the total-page label.
        if (_useSelectPage) {
            lblTotalPage.setVisible(false);
            txtPageIndex.setVisible(false);
        } else {
            pageActiveLst.setVisible(false);
        }
    }

    /**
     * 每页显示多少条记录改变了执行的动作
     *
     * @param event event
     */
    public void onSelect$pageSizeLst(Event event) {
        // The item value is the Integer stored when the list was built, so it unboxes to the
        // chosen page size.
        int curPageSize = pageSizeLst.getSelectedItem().getValue();
        setPageSize(curPageSize);
        // The index itself is not moved here; updateUI pulls _activePage back only if it now
        // exceeds the last page, so the posted index is already in range.
        fireEvent(_activePage);
    }

    private void fireEvent(int activePage) {
        // postEvent queues the event rather than sending it, so listeners run after the current
        // handler returns.
        Events.postEvent(new Event("onTeltaVel", this, Integer.valueOf(activePage)));
    }

    public void onClick$reloadBtn(Event event) {
        // Recomputes the page count from the current sizes and redraws before the current page is
        // posted again.
        reloadData();
        fireEvent(_activePage);
    }

    /**
     * 页码下拉列表选择改变执行的动作
     *
     * @param event event
     */
    public void onSelect$pageActiveLst(Event event) {
        // Items hold one-based numbers, so one is subtracted to get the zero-based index that is
        // both applied and posted.
        int curActivePage = (Integer) pageActiveLst.getSelectedItem().getValue() - 1;
        goToPage(curActivePage);
        fireEvent(curActivePage);
    }

    /**
     * 按回车键，输入的页码跳转
     *
     * @param event event
     */
    public void onOK$txtPageIndex(Event event) {
        txtPageIndexChange();
    }

    /**
     * 在文本输入框失去焦点执行的动作
     *
     * @param event event
     */
    public void onBlur$txtPageIndex(Event event) {
        txtPageIndexChange();
    }

    private void txtPageIndexChange() {
        try {
            // The box shows one-based numbers; entering 3 gives index 2, which goToPage clamps
            // into range before the clamped _activePage is posted.
            int curActivePage = txtPageIndex.getValue() - 1;
            goToPage(curActivePage);
            fireEvent(_activePage);
        } catch (Exception e) {
            // Any exception while reading the box, moving or posting is printed, and no event is
            // posted if it arises before fireEvent.
            e.printStackTrace();
        }
    }

    /**
     * 重新载入数据
     */
    private void reloadData() {
        // Ceiling division: 31 items at 15 per page gives 31 / 15 = 2 plus 1 for the remainder, so
        // 3 pages; 30 items gives exactly 2.
        _pageCount = _totalSize / _pageSize + ((_totalSize % _pageSize == 0) ? 0 : 1);
        updateUI();
    }

    /**
     * 第一页事件
     */
    public void onClick$firstBtn() {
        // Posts only when the page actually changes, so clicking first while on page one sends
        // nothing.
        if (_activePage != 0) {
            goToPage(0);
            fireEvent(0);
        }
    }

    /**
     * 上一页事件
     */
    public void onClick$prevBtn() {
        if (_activePage > 0) {
            int activePage = _activePage - 1;
            goToPage(activePage);
            fireEvent(activePage);
        }
    }

    /**
     * 下一页事件
     */
    public void onClick$nextBtn() {
        // With zero pages the bound is -1, so this handler never moves or posts on an empty pager.
        if (_activePage < _pageCount - 1) {
            int activePage = _activePage + 1;
            goToPage(activePage);
            fireEvent(activePage);
        }
    }

    /**
     * 最后一页事件
     */
    public void onClick$lastBtn() {
        if (_activePage != (_pageCount - 1)) {
            int activePage = _pageCount - 1;
            goToPage(activePage);
            fireEvent(activePage);
        }
    }

    /**
     * 更新UI显示
     */
    private void updateUI() {
        // Returns until doCreateLater has run, since the child fields are not wired before then.
        if (!_init)
            return;
        // This keeps _activePage within 0.._pageCount-1, or at 0 when there are no pages, before
        // the detail text, the page list, the page box and the button states are derived from it.
        if (_activePage + 1 > _pageCount && _pageCount > 0) {
            _activePage = _pageCount - 1;
        } else if (_pageCount == 0) {
            _activePage = 0;
        }
        if (isDetailed()) {
            String tmpDetailTemplate = _detailTemplate;
            // Example with _pageSize 15, _activePage 2 and _totalSize 40: {0} becomes 31, {1}
            // becomes min(40, 45) = 40 and {2} becomes 40. With no items {0} is 0 instead of 1.
            int firstIndex = _totalSize == 0 ? 0 : _pageSize * _activePage + 1;
            // replaceFirst takes a regular expression, so the braces are escaped, and only the
            // first occurrence of each placeholder is filled.
            tmpDetailTemplate = tmpDetailTemplate.replaceFirst("\\{0\\}", Integer.toString(firstIndex));
            int curIndex = Math.min(_totalSize, (_pageSize * (_activePage + 1)));
            tmpDetailTemplate = tmpDetailTemplate.replaceFirst("\\{1\\}", Integer.toString(curIndex));
            tmpDetailTemplate = tmpDetailTemplate.replaceFirst("\\{2\\}", Integer.toString(_totalSize));
            detailLab.setValue(tmpDetailTemplate);
        }
        if (_useSelectPage) {
            // Rebuilt on every redraw so its length follows _pageCount; item j shows and holds j +
            // 1.
            pageActiveLst.getItems().clear();
            for (int j = 0; j < _pageCount; j++) {
                Listitem itemLst = new Listitem(Integer.toString(j + 1), j + 1);
                if ((j == _activePage) || ((j == _pageCount - 1) && (_activePage > _pageCount - 1))) {
                    itemLst.setSelected(true);
                }
                pageActiveLst.getItems().add(itemLst);
            }
        }

        lblTotalPage.setValue(Integer.toString(_pageCount));
        if (_pageCount == 0) {
            // With no pages the box shows 0 rather than a page number.
            txtPageIndex.setValue(0);
        } else {
            txtPageIndex.setValue(_activePage + 1);
        }
        // Button states follow the clamped index; with one page, or none, both ends are reached,
        // so all four buttons are disabled.
        if (_activePage <= 0) {
            firstBtn.setDisabled(true);
            prevBtn.setDisabled(true);
        } else {
            firstBtn.setDisabled(false);
            prevBtn.setDisabled(false);
        }
        if (_activePage >= _pageCount - 1) {
            lastBtn.setDisabled(true);
            nextBtn.setDisabled(true);
        } else {
            lastBtn.setDisabled(false);
            nextBtn.setDisabled(false);
        }
        // Images are chosen after the disabled flags are set, so each button shows its disabled
        // icon exactly when it is disabled.
        firstBtn.setImage(firstBtn.isDisabled() ? _fisrtImageDisSrc : _fisrtImageSrc);
        prevBtn.setImage(prevBtn.isDisabled() ? _prevImageDisSrc : _prevImageSrc);
        nextBtn.setImage(nextBtn.isDisabled() ? _nextImageDisSrc : _nextImageSrc);
        lastBtn.setImage(lastBtn.isDisabled() ? _lastImageDisSrc : _lastImageSrc);
    }

    /**
     * 跳转到指定页，页码超出范围时取边界值
     *
     * @param page 目标页
     */
    private void goToPage(int page) {
        // Recomputed here so the target is clamped against the current sizes. Example: 40 items at
        // 15 per page gives 3 pages, so page 5 becomes 2 and -1 becomes 0.
        _pageCount = _totalSize / _pageSize + ((_totalSize % _pageSize == 0) ? 0 : 1);
        // With zero pages a target of 0 becomes -1 in the branch below, and updateUI then resets
        // _activePage to 0.
        if (page < 0) {
            page = 0;
        } else if (page >= _pageCount) {
            page = _pageCount - 1;
        }
        if (_activePage != page) {
            _activePage = page;
        }
        // Redraws even when the page is unchanged, so new counts still reach the labels.
        updateUI();
    }

    /**
     * 获取所有资料总条数
     *
     * @return
     */
    public int getTotalSize() {
        return _totalSize;
    }

    /**
     * 是否详细显示
     *
     * @return
     */
    public boolean isDetailed() {
        return _detailed;
    }

    /**
     * 设置是否详细显示
     *
     * @param detailed 是否详细显示
     */
    public void setDetailed(boolean detailed) {
        this._detailed = detailed;
    }

    /**
     * 设置详细显示的样式
     *
     * @param detailTemplate 详细显示的样式
     */
    public void setDetailTemplate(String detailTemplate) {
        this._detailTemplate = detailTemplate;
    }

    public void setTotalSize(int size) throws WrongValueException {
        setTotalSize0(size);
    }

    private void setTotalSize0(int size) throws WrongValueException {
        _totalSize = size;
        // Same ceiling division as in reloadData.
        _pageCount = _totalSize / _pageSize + ((_totalSize % _pageSize == 0) ? 0 : 1);
        // 如果活动页大于总页数
        if (_activePage > _pageCount - 1) {
            // With zero pages this passes -1, which goToPage clamps to 0.
            goToPage(_pageCount - 1);

        }
        // goToPage has already redrawn when it ran; this call covers the case where the page stays
        // valid and only the counts changed.
        updateUI();
    }

    public int getActivePage() {
        return _activePage;
    }

    public int getPageCount() {
        return _pageCount;
    }

    public int getPageSize() {
        return _pageSize;
    }

    /**
     * 获取设置的pageSize
     *
     * @return
     */
    public int getMyPageSize() {
        // Returns the same _pageSize as getPageSize.
        return _pageSize;
    }

    public void setActivePage(int pg) throws WrongValueException {
        // Stored without a range check; updateUI pulls it into 0 to _pageCount - 1 once the pager
        // is initialized, and before that the raw value is kept.
        _activePage = pg;
        updateUI();
    }

    public void setPageSize(int size) throws WrongValueException {
        setPageSize0(size);
    }

    public void setPageSizeArr(String pageSizeArr) {
        // Read only in doCreateLater, so a change after initialization does not rebuild the size
        // list.
        this._pageSizeArr = pageSizeArr;
    }

    public void setPageSize0(int size) throws WrongValueException {
        // _activePage stays the same index, so it now covers different rows; updateUI pulls it
        // back only when it exceeds the new last page.
        _pageSize = size;
        _pageCount = _totalSize / _pageSize + ((_totalSize % _pageSize == 0) ? 0 : 1);
        updateUI();
    }

    /**
     * 获取第一页按钮图标
     *
     * @return
     */
    public String getFisrtImageSrc() {
        return _fisrtImageSrc;
    }

    /**
     * 设置第一页按钮图标
     *
     * @param fisrtImageSrc 第一页按钮图标
     */
    public void setFisrtImageSrc(String fisrtImageSrc) {
        this._fisrtImageSrc = fisrtImageSrc;
    }

    /**
     * 获取上一页按钮图标
     *
     * @return
     */
    public String getPrevImageSrc() {
        return _prevImageSrc;
    }

    /**
     * 设置上一页按钮图标
     *
     * @param prevImageSrc 上一页按钮图标
     */
    public void setPrevImageSrc(String prevImageSrc) {
        this._prevImageSrc = prevImageSrc;
    }

    /**
     * 获取下一页按钮图标
     *
     * @return
     */
    public String getNextImageSrc() {
        return _nextImageSrc;
    }

    /**
     * 设置下一页按钮图标
     *
     * @param nextImageSrc 下一页按钮图标
     */
    public void setNextImageSrc(String nextImageSrc) {
        this._nextImageSrc = nextImageSrc;
    }

    /**
     * 获取最后一页按钮图标
     *
     * @return
     */
    public String getLastImageSrc() {
        return _lastImageSrc;
    }

    /**
     * 设置最后一页按钮图标
     *
     * @param lastImageSrc 最后一页按钮图标
     */
    public void setLastImageSrc(String lastImageSrc) {
        this._lastImageSrc = lastImageSrc;
    }

    /**
     * 获取第一页不可用按钮图标
     *
     * @return
     */
    public String getFisrtImageDisSrc() {
        return _fisrtImageDisSrc;
    }

    /**
     * 设置第一页不可用按钮图标
     *
     * @param fisrtImageDisSrc 第一页不可用按钮图标
     */
    public void setFisrtImageDisSrc(String fisrtImageDisSrc) {
        this._fisrtImageDisSrc = fisrtImageDisSrc;
    }

    /**
     * 获取上一页不可用按钮图标
     *
     * @return
     */
    public String getPrevImageDisSrc() {
        return _prevImageDisSrc;
    }

    /**
     * 设置上一页不可用按钮图标
     *
     * @param prevImageDisSrc 上一页不可用按钮图标
     */
    public void setPrevImageDisSrc(String prevImageDisSrc) {
        this._prevImageDisSrc = prevImageDisSrc;
    }

    /**
     * 获取下一页不可用按钮图标
     *
     * @return
     */
    public String getNextImageDisSrc() {
        return _nextImageDisSrc;
    }

    /**
     * 设置下一页不可用按钮图标
     *
     * @param nextImageDisSrc 下一页不可用按钮图标
     */
    public void setNextImageDisSrc(String nextImageDisSrc) {
        this._nextImageDisSrc = nextImageDisSrc;
    }

    /**
     * 获取最后一页不可用按钮图标
     *
     * @return
     */
    public String getLastImageDisSrc() {
        return _lastImageDisSrc;
    }

    /**
     * 设置最后一页不可用按钮图标
     *
     * @param lastImageDisSrc 最后一页不可用按钮图标
     */
    public void setLastImageDisSrc(String lastImageDisSrc) {
        this._lastImageDisSrc = lastImageDisSrc;
    }

    public boolean isUseSelectPage() {
        return _useSelectPage;
    }

    public void setUseSelectPage(boolean selectPage) {
        // Read in doCreateLater, which hides one page control, and in updateUI; changing it later
        // does not switch which control is visible.
        this._useSelectPage = selectPage;
    }

    /**
     * Reset to first page
     */
    public void reset() {
        // Moves to page zero first, so the redraw triggered by the following setPageSize keeps the
        // index at 0 while the counts change.
        goToPage(0);
        // The first item's stored value is converted through its string form into the new page
        // size.
        setPageSize(Integer.parseInt(pageSizeLst.getItemAtIndex(0).getValue().toString()));
        // Only the list's selection changes here; reset itself posts no onTeltaVel event.
        pageSizeLst.setSelectedIndex(0);
    }
}
