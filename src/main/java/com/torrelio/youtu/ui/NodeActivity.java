/*
 * Builds a flat list of areas and shows it in a RecyclerView with three row kinds. When the user
 * holds a plan of type 2, each area is followed by its nodes. Choosing a node stores it under
 * chosen_node in AppControl and closes the screen. MainActivity.chosenNode reads that choice back,
 * and the rows use the same method to mark the current choice. Node delays and loads come from
 * NodeDynamicData keyed by the trimmed id parsed as an integer; area delays come from
 * NodeListInfo.
 */
package com.torrelio.youtu.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torrelio.youtu.AppControl;
import com.torrelio.youtu.CacheStruct.NodeListInfo;
import com.torrelio.youtu.R;
import com.torrelio.youtu.base.BaseMvvmActivity;
import com.torrelio.youtu.common.IconManager;
import com.torrelio.youtu.databinding.RecyclerItemNodeNormalBinding;
import com.torrelio.youtu.databinding.RecyclerItemNodeSuperBinding;
import com.torrelio.youtu.databinding.RecyclerItemNodeSuperTitleBinding;
import com.torrelio.youtu.pojo.NodeDynamicData;
import com.torrelio.youtu.pojo.Nodes;
import com.torrelio.youtu.pojo.UserInfo;
import com.torrelio.youtu.pojo2.ReadJson;

import java.util.ArrayList;
import java.util.List;

/**
 * The node list. With a premium plan (type 2) each area is a title row followed by its nodes, and
 * a node is chosen; otherwise there is one row per area, and choosing an area chooses its fastest
 * node. The choice becomes MainActivity's chosen node.
 */
public class NodeActivity extends BaseMvvmActivity<Object, ViewDataBinding> {
    /**
     * Mixes Nodes (areas) and Nodes.NodeBean (nodes); each element's type decides its row kind.
     */
    private final List<Object> items = new ArrayList<>();
    /**
     * True when any plan has type 2. It is decided in initData before the list is built, and the
     * adapter relies on it for area rows.
     */
    private boolean superList;

    public static void loadAreaIco(ImageView view, String areaIcon) {
        IconManager.getInstance().loadAreaIcon(view, areaIcon);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_node;
    }

    @Override
    protected int getNavigationBarColor() {
        return R.color.darkBlue;
    }

    @Override
    protected void initData() {
        super.initData();
        List<ReadJson.PlanBean> plans = UserInfo.getInstance().getPlan();
        // A null plan list leaves superList false, giving the plain one-row-per-area list.
        if (plans != null) {
            for (ReadJson.PlanBean plan : plans) {
                superList |= plan.getType() == 2;
            }
        }
        for (Nodes area : NodeListInfo.getInstance().getNodesList()) {
            // In the premium list each area row is directly followed by its nodes. For example,
            // area A with nodes a1 and a2, then area B with node b1, gives A, a1, a2, B, b1.
            items.add(area);
            if (superList) {
                items.addAll(area.getList());
            }
        }
        RecyclerView list = findViewById(R.id.node_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(new Adapter());
    }

    @Override
    public void onClick(View v) {
    }

    private void choose(Nodes.NodeBean node) {
        // The node object itself is stored, and MainActivity.chosenNode casts it back to
        // Nodes.NodeBean.
        AppControl.getInstance().putParam("chosen_node", node);
        finish();
    }

    private static int delay(Nodes.NodeBean node) {
        return NodeDynamicData.getInstance().getNodeDelay(Integer.parseInt(node.getId().trim()));
    }

    /**
     * The node with the lowest measured delay, else the first one.
     */
    private static Nodes.NodeBean fastest(Nodes area) {
        // Starting from the first node means an area with no measured delay still yields a node;
        // an empty area throws.
        Nodes.NodeBean best = area.getList().get(0);
        for (Nodes.NodeBean node : area.getList()) {
            // A node replaces best only if its delay is positive and best has none or a higher
            // one. For delays 0, 80 and 50, best becomes 80 and then 50, so the third node is
            // picked.
            if (delay(node) > 0 && (delay(best) <= 0 || delay(node) < delay(best))) {
                best = node;
            }
        }
        return best;
    }

    private static class Holder extends RecyclerView.ViewHolder {
        final ViewDataBinding binding;

        Holder(ViewDataBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }

    private class Adapter extends RecyclerView.Adapter<Holder> {
        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // 2 is a node row, 1 an area title in the premium list, and 0 an area row in the plain
            // list.
            return items.get(position) instanceof Nodes.NodeBean ? 2 : superList ? 1 : 0;
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = getLayoutInflater();
            // Each view type maps to one binding class, and onBindViewHolder branches on that
            // class rather than on the type.
            return new Holder(viewType == 0 ? RecyclerItemNodeNormalBinding.inflate(inflater, parent, false)
                    : viewType == 1 ? RecyclerItemNodeSuperTitleBinding.inflate(inflater, parent, false)
                    : RecyclerItemNodeSuperBinding.inflate(inflater, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            // Read on every bind, so the marks follow the current choice. With no choice yet, the
            // fallback (the first node of the first area) is marked.
            String chosen = MainActivity.chosenNode().getId();
            Object item = items.get(position);
            if (holder.binding instanceof RecyclerItemNodeSuperBinding) {
                Nodes.NodeBean node = (Nodes.NodeBean) item;
                RecyclerItemNodeSuperBinding b = (RecyclerItemNodeSuperBinding) holder.binding;
                b.setModel(node);
                b.itemNodeSuperMs.setText(MainActivity.delayText(NodeActivity.this, delay(node)));
                b.itemNodeLoadView.setLoad(NodeDynamicData.getInstance().getNodeLoad(Integer.parseInt(node.getId().trim())));
                // Only the chosen node's mark is visible; INVISIBLE still keeps its space, so rows
                // keep the same layout.
                b.itemNodeSuperSelect.setVisibility(node.getId().equals(chosen) ? View.VISIBLE : View.INVISIBLE);
                b.itemNodeSuperSelect.setSelected(true);
                b.itemNodeSuperClick.setOnClickListener(v -> choose(node));
            } else {
                Nodes area = (Nodes) item;
                String delay = MainActivity.delayText(NodeActivity.this, NodeListInfo.getInstance().getAreaDelay(area.getArea_code()));
                if (holder.binding instanceof RecyclerItemNodeNormalBinding) {
                    RecyclerItemNodeNormalBinding b = (RecyclerItemNodeNormalBinding) holder.binding;
                    b.setModel(area);
                    b.itemNodeNormalMs.setText(delay);
                    boolean selected = false;
                    for (Nodes.NodeBean node : area.getList()) {
                        // An area row is marked when any of its nodes is the chosen one.
                        selected |= node.getId().equals(chosen);
                    }
                    b.itemNodeSelected.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
                    b.itemNodeSelected.setSelected(true);
                    // In the plain list, a click on an area picks its fastest node as measured at
                    // click time.
                    b.getRoot().setOnClickListener(v -> choose(fastest(area)));
                } else {
                    RecyclerItemNodeSuperTitleBinding b = (RecyclerItemNodeSuperTitleBinding) holder.binding;
                    b.setModel(area);
                    // Title rows get no click listener; only the node rows below them can be
                    // chosen.
                    b.itemNodeSuperTitleMs.setText(delay);
                }
            }
            // Applies the model binding immediately rather than on the next frame, so the row is
            // complete when it is drawn.
            holder.binding.executePendingBindings();
        }
    }
}
