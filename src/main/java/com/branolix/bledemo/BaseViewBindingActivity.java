/*
 * Inflates each subclass's content from its binding class and keeps the activity registered as an
 * EasyBLE observer from onCreate until onDestroy. The binding comes from the class's static
 * inflate(LayoutInflater), found and called by reflection, so binding stays null until
 * super.onCreate has returned.
 */
package com.branolix.bledemo;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import cn.wandersnail.ble.EasyBLE;
import cn.wandersnail.ble.EventObserver;

/**
 * An activity whose content is the view binding of getViewBindingClass(), and which observes EasyBLE's
 * events while it lives.
 */
public abstract class BaseViewBindingActivity<VB extends ViewBinding> extends Activity implements EventObserver {
    protected VB binding;

    public abstract Class<VB> getViewBindingClass();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Reflection needs a public static inflate taking only a LayoutInflater. Without one,
            // onCreate throws IllegalStateException and no content is ever set.
            binding = getViewBindingClass().cast(getViewBindingClass().getMethod("inflate", LayoutInflater.class)
                    .invoke(null, getLayoutInflater()));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot inflate " + getViewBindingClass().getName(), e);
        }
        setContentView(binding.getRoot());
        EasyBLE.getInstance().registerObserver(this);
    }

    @Override
    protected void onDestroy() {
        EasyBLE.getInstance().unregisterObserver(this);
        super.onDestroy();
    }
}
