/*
 * Shows the saved list of visor quick actions in a RecyclerView and lets the user reorder, remove
 * and add entries, writing each change back through VisorQuickActionsConfig. The activity owns the
 * items list, and the inner adapter reads and changes that same list directly, so any change made
 * outside the adapter must be followed by a notify call. Dragging starts only from a row's handle:
 * the handle's touch listener calls the listener built in onCreate, which hands the holder to the
 * ItemTouchHelper, and DragManageAdapter forwards moves and drops back to the adapter. When the
 * configuration reports remote management, the editing controls are hidden and the adapter refuses
 * moves and removals.
 */
package pos.bralato.virtuapos;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.R;

import functions.DialogFunctions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ConfigVisorQuickActionsActivity extends Activity {
    private RecyclerView recyclerView;
    private TextView txtVolver;
    private TextView txtEmpty;
    private TextView txtRemoteManaged;
    private Button btnVolver;
    private View btnDefault;
    private View btnAdd;
    private View rowDragMode;
    private CheckBox chkModoEdicion;
    private QuickActionAdapter adapter;
    private ItemTouchHelper itemTouchHelper;
    /**
     * Shared with QuickActionAdapter, which reads and mutates it by position, so its order is the
     * on-screen order and the order that gets saved.
     */
    private final List<VisorQuickActionsConfig.QuickActionItem> items = new ArrayList<>();
    /**
     * Mirrors the edit-mode checkbox and is read by the start-drag listener, so handle touches do
     * nothing while it is false.
     */
    private boolean dragEnabled = false;
    private boolean remoteManaged = false;
    /**
     * Held so a second open can dismiss the first dialog and onDestroy can dismiss a dialog still
     * showing.
     */
    private Dialog addDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.visor_quick_actions_config_title);
        setContentView(R.layout.screen_config_visor_quick_actions);

        recyclerView = findViewById(R.id.recycler_datos);
        txtVolver = findViewById(R.id.txt_volver);
        txtEmpty = findViewById(R.id.vacio);
        txtRemoteManaged = findViewById(R.id.txt_remote_managed);
        btnVolver = findViewById(R.id.btn_volver);
        btnDefault = findViewById(R.id.btn_default);
        btnAdd = findViewById(R.id.btn_add);
        rowDragMode = findViewById(R.id.row_drag_mode);
        chkModoEdicion = findViewById(R.id.chk_modo_edicion);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Called from a row handle's ACTION_DOWN; the null check covers a touch arriving before
        // itemTouchHelper is assigned two lines below.
        adapter = new QuickActionAdapter(holder -> {
            if (dragEnabled && itemTouchHelper != null) {
                itemTouchHelper.startDrag(holder);
            }
        });
        recyclerView.setAdapter(adapter);
        itemTouchHelper = new ItemTouchHelper(new DragManageAdapter(adapter));
        itemTouchHelper.attachToRecyclerView(recyclerView);

        View.OnClickListener volver = v -> finish();
        txtVolver.setOnClickListener(volver);
        btnVolver.setOnClickListener(volver);
        // Restores the stored defaults and then reloads, because the in-memory list is not changed
        // by the reset itself.
        btnDefault.setOnClickListener(v -> {
            VisorQuickActionsConfig.resetToDefaults(this);
            loadItems();
        });
        btnAdd.setOnClickListener(v -> showAddDialog());
        // Tapping anywhere on the row toggles the checkbox, which fires the listener below and so
        // switches drag mode too.
        rowDragMode.setOnClickListener(v -> chkModoEdicion.toggle());
        chkModoEdicion.setOnCheckedChangeListener((buttonView, isChecked) -> {
            dragEnabled = isChecked;
            adapter.setDragEnabled(isChecked);
        });

        loadItems();
    }

    /**
     * Rereads both the remote flag and the item list from storage, then updates button visibility,
     * the adapter flags and the empty-state text in one pass.
     */
    private void loadItems() {
        remoteManaged = VisorQuickActionsConfig.isRemotelyManaged(this);
        items.clear();
        items.addAll(VisorQuickActionsConfig.loadSelectedItems(this));
        btnDefault.setVisibility(remoteManaged ? View.GONE : View.VISIBLE);
        btnAdd.setVisibility(remoteManaged ? View.GONE : View.VISIBLE);
        rowDragMode.setVisibility(remoteManaged ? View.GONE : View.VISIBLE);
        txtRemoteManaged.setVisibility(remoteManaged ? View.VISIBLE : View.GONE);
        // setRemoteManaged does not refresh rows itself, so the notifyDataSetChanged that follows
        // is what rebinds them with the new flag.
        adapter.setRemoteManaged(remoteManaged);
        adapter.notifyDataSetChanged();
        txtEmpty.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        txtEmpty.setText(items.isEmpty() ? getString(R.string.visor_quick_actions_empty) : "");
    }

    private void showAddDialog() {
        // Candidates are computed once from the current items when the dialog opens; the search
        // filter only narrows this fixed list.
        List<VisorQuickActionsConfig.QuickActionItem> addableItems =
                VisorQuickActionsConfig.getAddableItems(this, items);
        if (addableItems.isEmpty()) {
            DialogFunctions.InfoDialog(this,
                    getString(R.string.visor_quick_actions_add_title),
                    getString(R.string.visor_quick_actions_add_empty));
            return;
        }

        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_add_visor_quick_action, null);
        EditText txtBuscar = dialogView.findViewById(R.id.txtBuscarFuncion);
        ListView lista = dialogView.findViewById(R.id.listFunciones);
        Button btnCancelar = dialogView.findViewById(R.id.dialogAddVisorQuickActionCancel);

        // Kept index-aligned with the adapter rows, since a click position is used to pick the
        // item from this list.
        List<VisorQuickActionsConfig.QuickActionItem> filteredItems = new ArrayList<>(addableItems);
        ArrayAdapter<String> addableAdapter = new ArrayAdapter<>(this, R.layout.item_add_visor_quick_action);
        lista.setAdapter(addableAdapter);

        Runnable rebuildList = () -> {
            addableAdapter.clear();
            for (VisorQuickActionsConfig.QuickActionItem item : filteredItems) {
                addableAdapter.add(buildAddableItemLabel(item));
            }
            addableAdapter.notifyDataSetChanged();
        };
        rebuildList.run();

        // Only one add dialog is kept, so an earlier one is dismissed before its reference is
        // overwritten.
        if (addDialog != null) {
            addDialog.dismiss();
        }
        Dialog dialog = new Dialog(this);
        addDialog = dialog;
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialogView);
        // Outside taps are ignored; the dialog closes only through Cancel or by choosing an item.
        dialog.setCanceledOnTouchOutside(false);
        btnCancelar.setOnClickListener(v -> dialog.dismiss());

        lista.setOnItemClickListener((parent, view, position, id) -> {
            // Guards against a click position that no longer matches filteredItems after a
            // rebuild.
            if (position < 0 || position >= filteredItems.size()) {
                return;
            }
            VisorQuickActionsConfig.QuickActionItem selected = filteredItems.get(position);
            // Inserts before the current last entry: with 4 items the new one lands at index 3,
            // becoming second to last; with an empty list Math.max keeps the index at 0.
            int targetIndex = Math.max(0, items.size() - 1);
            items.add(targetIndex, selected.copy());
            persistItems();
            // A full refresh is used because the insert shifts the order numbers of every row
            // after it.
            adapter.notifyDataSetChanged();
            dialog.dismiss();
        });

        txtBuscar.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The query is trimmed and lowercased, and an empty query restores the whole
                // candidate list.
                String filtro = s == null ? "" : s.toString().trim().toLowerCase();
                filteredItems.clear();
                if (filtro.isEmpty()) {
                    filteredItems.addAll(addableItems);
                } else {
                    for (VisorQuickActionsConfig.QuickActionItem item : addableItems) {
                        if (matchesAddableFilter(item, filtro)) {
                            filteredItems.add(item);
                        }
                    }
                }
                rebuildList.run();
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        // Shows the dialog full screen and sizes its panel to the space left after system bars and
        // the keyboard.
        showAddDialogInsideAvailableSpace(dialog, dialogView);
    }

    @Override
    protected void onDestroy() {
        if (addDialog != null) {
            addDialog.dismiss();
        }
        super.onDestroy();
    }

    private void showAddDialogInsideAvailableSpace(Dialog dialog, View dialogView) {
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialogWindow.setDimAmount(0.45f);
        // The keyboard starts hidden, and the resize mode lets the window shrink when it opens,
        // which feeds the ime inset read below.
        dialogWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Turning off decor fitting lets the insets listener receive system bar and keyboard
        // insets and apply them as padding itself.
        WindowCompat.setDecorFitsSystemWindows(dialogWindow, false);

        final View panel = dialogView.findViewById(R.id.dialogAddVisorQuickActionPanel);
        // Fits the panel into dialogView's space inside its padding, capped at 560dp per side; for
        // example a 1080px wide view with 24px side padding at density 2 gives 1032px, below the
        // 1120px cap, so the panel becomes 1032px wide.
        Runnable applyAvailableSize = () -> {
            int width = dialogView.getWidth() - dialogView.getPaddingLeft() - dialogView.getPaddingRight();
            int height = dialogView.getHeight() - dialogView.getPaddingTop() - dialogView.getPaddingBottom();
            // Before the first layout the view measures zero, so sizing waits for the layout
            // listener to run it again.
            if (width <= 0 || height <= 0) {
                return;
            }
            ViewGroup.LayoutParams params = panel.getLayoutParams();
            int maxWidth = dp(560);
            int maxHeight = dp(560);
            int targetWidth = Math.min(width, maxWidth);
            int targetHeight = Math.min(height, maxHeight);
            // Layout params are set only on a real change, so the layout pass this triggers does
            // not keep re-requesting layout through the layout listener.
            if (params.width != targetWidth || params.height != targetHeight) {
                params.width = targetWidth;
                params.height = targetHeight;
                panel.setLayoutParams(params);
            }
        };

        // Bottom padding takes the larger of the navigation bar and the keyboard, so an open
        // keyboard pushes the panel up instead of covering it.
        ViewCompat.setOnApplyWindowInsetsListener(dialogView, (v, insets) -> {
            Insets systemBars = insets.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.systemBars());
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
            dialogView.setPadding(
                    systemBars.left + dp(12),
                    systemBars.top + dp(8),
                    systemBars.right + dp(12),
                    Math.max(systemBars.bottom, ime.bottom) + dp(8));
            applyAvailableSize.run();
            return insets;
        });
        // Re-runs sizing whenever the dialog view's bounds change, covering the first real layout
        // and later rotations.
        dialogView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                applyAvailableSize.run());

        panel.setFocusableInTouchMode(true);
        dialog.show();
        // Makes the dialog window fill the screen, so only dialogView's inset-based padding limits
        // the panel.
        dialogWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        panel.requestFocus();
        // Asks for an insets pass now that the view is attached, so the padding and size are
        // applied on first display.
        ViewCompat.requestApplyInsets(dialogView);
    }

    /**
     * Converts density-independent pixels to pixels with rounding; for example dp(12) at density
     * 1.5 gives 18.
     */
    private int dp(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    private void persistItems() {
        VisorQuickActionsConfig.saveSelectedItems(this, items);
    }

    private String buildAddableItemLabel(VisorQuickActionsConfig.QuickActionItem item) {
        // A null function code is shown as empty brackets rather than the text null.
        String functionCode = item.functionCode == null ? "" : item.functionCode;
        return item.label + "  [" + functionCode + "]";
    }

    /**
     * Case-insensitive substring match against label, function code or summary; the caller has
     * already lowercased and trimmed filtro.
     */
    private boolean matchesAddableFilter(VisorQuickActionsConfig.QuickActionItem item, String filtro) {
        String label = item.label == null ? "" : item.label.toLowerCase();
        String functionCode = item.functionCode == null ? "" : item.functionCode.toLowerCase();
        String summary = item.summary == null ? "" : item.summary.toLowerCase();
        return label.contains(filtro)
                || functionCode.contains(filtro)
                || summary.contains(filtro);
    }

    private interface StartDragListener {
        void onStartDrag(RecyclerView.ViewHolder holder);
    }

    /**
     * Binds rows from the activity's items list and applies the moves and removals that the drag
     * callback and row checkboxes report.
     */
    private class QuickActionAdapter extends RecyclerView.Adapter<QuickActionAdapter.VH>
            implements ItemTouchHelperAdapter {
        private final LayoutInflater inflater = LayoutInflater.from(ConfigVisorQuickActionsActivity.this);
        private final StartDragListener dragListener;
        private boolean isDragEnabled = false;
        private boolean isRemoteManaged = false;

        QuickActionAdapter(StartDragListener dragListener) {
            this.dragListener = dragListener;
            // Stable ids come from each item's id hash, letting RecyclerView track a row across
            // swaps and removals.
            setHasStableIds(true);
        }

        void setDragEnabled(boolean dragEnabled) {
            this.isDragEnabled = dragEnabled;
            notifyDataSetChanged();
        }

        /**
         * Turning remote management on also turns drag off inside the adapter; turning it off
         * leaves drag as it was.
         */
        void setRemoteManaged(boolean remoteManaged) {
            this.isRemoteManaged = remoteManaged;
            if (remoteManaged) {
                this.isDragEnabled = false;
            }
        }

        @Override
        public long getItemId(int position) {
            return items.get(position).id.hashCode();
        }

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_config_visor_quick_action, parent, false);
            return new VH(view);
        }

        @Override
        public void onBindViewHolder(VH holder, int position) {
            VisorQuickActionsConfig.QuickActionItem item = items.get(position);
            holder.txtName.setText(item.label);
            holder.txtSummary.setText(item.summary);
            // A row with an empty summary collapses the summary line.
            holder.txtSummary.setVisibility(item.summary.isEmpty() ? View.GONE : View.VISIBLE);
            // The old listener is cleared first so that setChecked below, on a recycled holder,
            // cannot trigger a removal for this row.
            holder.chkVisible.setOnCheckedChangeListener(null);
            // Every listed item is shown checked; unchecking is the only way to remove an item
            // from the list.
            holder.chkVisible.setChecked(true);
            holder.chkVisible.setEnabled(!item.fixed && !isRemoteManaged);
            // Order labels are 1-based, so the first row shows 1.
            holder.txtOrder.setText(String.valueOf(position + 1));
            if (item.fixed || isRemoteManaged) {
                holder.handle.setVisibility(View.INVISIBLE);
            } else {
                holder.handle.setVisibility(isDragEnabled ? View.VISIBLE : View.INVISIBLE);
                // Returns false so the touch is not consumed, while a down event in edit mode
                // starts the drag by hand, since long-press drag is off in the callback.
                holder.handle.setOnTouchListener((v, event) -> {
                    if (isDragEnabled && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                        dragListener.onStartDrag(holder);
                    }
                    return false;
                });
            }
            holder.chkVisible.setOnCheckedChangeListener((buttonView, isChecked) -> {
                // Fixed items, remote management and re-checking all leave the list unchanged.
                if (item.fixed || isRemoteManaged || isChecked) {
                    return;
                }
                // The live adapter position is used because earlier removals or moves may have
                // made the bound position stale.
                int adapterPosition = holder.getAdapterPosition();
                if (adapterPosition == RecyclerView.NO_POSITION) {
                    return;
                }
                items.remove(adapterPosition);
                persistItems();
                notifyItemRemoved(adapterPosition);
                // Rebinds every row after the removed one so their order numbers close the gap:
                // with 5 items, removing index 1 leaves 4 and rebinds positions 1 to 3, which then
                // show 2 to 4.
                notifyItemRangeChanged(adapterPosition, Math.max(0, items.size() - adapterPosition));
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public boolean onItemMove(int fromPosition, int toPosition) {
            if (isRemoteManaged) {
                return false;
            }
            if (fromPosition == RecyclerView.NO_POSITION || toPosition == RecyclerView.NO_POSITION) {
                return false;
            }
            // Fixed items neither move nor give up their slot, so a drag cannot pass through one.
            if (items.get(fromPosition).fixed || items.get(toPosition).fixed) {
                return false;
            }
            Collections.swap(items, fromPosition, toPosition);
            notifyItemMoved(fromPosition, toPosition);
            // The two extra change notifications rebind both rows so their order numbers match
            // their new positions.
            notifyItemChanged(fromPosition);
            notifyItemChanged(toPosition);
            return true;
        }

        @Override
        public void onItemDropPersist() {
            persistItems();
            notifyDataSetChanged();
        }

        class VH extends RecyclerView.ViewHolder {
            final ImageView handle;
            final CheckBox chkVisible;
            final TextView txtName;
            final TextView txtSummary;
            final TextView txtOrder;

            VH(View itemView) {
                super(itemView);
                handle = itemView.findViewById(R.id.drag_handle);
                chkVisible = itemView.findViewById(R.id.chk_visible);
                txtName = itemView.findViewById(R.id.objName);
                txtSummary = itemView.findViewById(R.id.objSummary);
                txtOrder = itemView.findViewById(R.id.functionOrder);
            }
        }
    }

    private interface ItemTouchHelperAdapter {
        boolean onItemMove(int fromPosition, int toPosition);
        void onItemDropPersist();
    }

    /**
     * Connects ItemTouchHelper to the adapter: vertical drag only, no swipe, and a save once the
     * dragged row is released.
     */
    private static class DragManageAdapter extends ItemTouchHelper.Callback {
        private final ItemTouchHelperAdapter adapter;

        DragManageAdapter(ItemTouchHelperAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return false;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return false;
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
            return adapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            adapter.onItemDropPersist();
        }

        @Override
        public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                float dX, float dY, int actionState, boolean isCurrentlyActive) {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }
}
