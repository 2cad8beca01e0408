package com.mikepenz.a;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.List;

/**
 * Adapter that forwards its calls to a wrapped adapter.
 */
public abstract class a_2<Item extends g> extends RecyclerView.a implements c_2<Item> {
    private b_2<Item> a;

    @Override
    public int a(int i) {
        // Calls that are not null-checked throw NullPointerException if no delegate has been set.
        return this.a.a(i);
    }

    @Override
    public android.support.v7.widget.RecyclerView.x a(ViewGroup viewGroup, int i) {
        return this.a.a(viewGroup, i);
    }

    /**
     * This stores the delegate and calls its a(this) with this wrapper, then returns this for
     * chaining.
     */
    public a_2 a(b_2 adapter) {
        this.a = adapter;
        this.a.a(this);
        return this;
    }

    /**
     * The delegate is taken from the given wrapper's e(), not from the wrapper itself.
     */
    public a_2 a(c_2 wrapper) {
        this.a = wrapper.e();
        this.a.a(this);
        return this;
    }

    @Override
    public void a(RecyclerView.c observer) {
        // The parent registers the observer first, so this adapter keeps its own list. The
        // delegate gets it only once one exists.
        super.a(observer);
        if (this.a != null) {
            this.a.a(observer);
        }
    }

    @Override
    public void a(android.support.v7.widget.RecyclerView.x holder) {
        this.a.a(holder);
    }

    @Override
    public void a(android.support.v7.widget.RecyclerView.x holder, int i) {
        this.a.a(holder, i);
    }

    @Override
    public void a(android.support.v7.widget.RecyclerView.x holder, int i, List list) {
        this.a.a(holder, i, list);
    }

    @Override
    public void a(RecyclerView recyclerView) {
        this.a.a(recyclerView);
    }

    public void a(Item item) {
        this.a.a(item);
    }

    public void a(Iterable<Item> iterable) {
        // A null iterable is ignored. Items are added one by one through a(Item), in iteration
        // order.
        if (iterable != null) {
            for (Item item : iterable) {
                a(item);
            }
        }
    }

    @Override
    public void a(boolean z) {
        this.a.a(z);
    }

    @Override
    public long b(int i) {
        return this.a.b(i);
    }

    @Override
    public void b(RecyclerView.c observer) {
        super.b(observer);
        if (this.a != null) {
            this.a.b(observer);
        }
    }

    @Override
    public void b(RecyclerView recyclerView) {
        this.a.b(recyclerView);
    }

    @Override
    public boolean b(android.support.v7.widget.RecyclerView.x holder) {
        return this.a.b(holder);
    }

    @Override
    public void c(android.support.v7.widget.RecyclerView.x holder) {
        this.a.c(holder);
    }

    @Override
    public void d(android.support.v7.widget.RecyclerView.x holder) {
        this.a.d(holder);
    }

    @Override
    public b_2<Item> e() {
        return this.a;
    }

    @Override
    public int f_() {
        return this.a.f_();
    }
}
