/*
 * Shows the start screen as a two-column grid of three text items and acts on a tap: the first two
 * items start their player activities, and the third runs the store item's intent. The adapter's
 * position is both the index into ITEMS and the value that open() branches on, so the order of
 * ITEMS must match the branches in open().
 */
package com.kevin.o.chriss.offlinee;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The start screen: a grid of the app's items, the two audio players and the store link.
 */
public class MainActivity extends Activity {
    private static final int[] ITEMS = {
            R.string.Audioplayer_1622437443_badd7a05ab_title,
            R.string.Audioplayer_1622436997_d365219355_title,
            R.string.Googleplay_1622436386_8da13757ed_title,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        RecyclerView items = (RecyclerView) findViewById(R.id.items);
        items.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        items.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // ViewHolder is abstract, hence the empty anonymous subclass; onBindViewHolder
                // casts the inflated root to TextView, so main_item's root must be a TextView.
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.main_item, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText(ITEMS[position]);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the position at click time rather than using the bound position,
                        // because a holder can be reused for another row after this listener is
                        // set.
                        open(holder.getAdapterPosition());
                    }
                });
            }

            @Override
            public int getItemCount() {
                return ITEMS.length;
            }
        });
    }

    /**
     * Only positions 0 and 1 have their own branch; every other position falls to the store item,
     * so adding an entry to ITEMS needs a new branch here first.
     */
    private void open(int position) {
        if (position == 0) {
            startActivity(new Intent(this, Audioplayer_1622437443_badd7a05ab.class));
        } else if (position == 1) {
            startActivity(new Intent(this, Audioplayer_1622436997_d365219355.class));
        } else {
            new Googleplay_1622436386_8da13757ed().runIntent(this);
        }
    }
}
