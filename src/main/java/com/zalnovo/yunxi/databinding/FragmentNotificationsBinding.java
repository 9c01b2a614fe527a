/*
 * Binds fragment_notifications, a ConstraintLayout root holding a FrameLayout and the
 * text_notifications TextView, to final fields. Both inflate overloads end in bind. bind resolves
 * the two children in order and either builds the binding or throws NullPointerException naming
 * the first ID it could not find.
 */
package com.zalnovo.yunxi.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalnovo.yunxi.R;

/**
 * Use the static factory methods {@link #inflate(LayoutInflater)}, {@link #inflate(LayoutInflater,
 * ViewGroup, boolean)} or {@link #bind(View)} to create a new instance.
 */
public final class FragmentNotificationsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FrameLayout framelayoutMain;

  @NonNull
  public final TextView textNotifications;

  private FragmentNotificationsBinding(@NonNull ConstraintLayout rootView,
      @NonNull FrameLayout framelayoutMain, @NonNull TextView textNotifications) {
    this.rootView = rootView;
    this.framelayoutMain = framelayoutMain;
    this.textNotifications = textNotifications;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Returns the same ConstraintLayout that was passed to bind, so placing it in a container
    // shows the whole layout.
    return rootView;
  }

  @NonNull
  public static FragmentNotificationsBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflate(inflater, null, false): no params from a container and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentNotificationsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_notifications, parent, false);
    // parent.addView runs only when requested, and then parent must be non-null.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentNotificationsBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.framelayout_main;
      FrameLayout framelayoutMain = ViewBindings.findChildViewById(rootView, id);
      if (framelayoutMain == null) {
        break missingId;
      }

      id = R.id.text_notifications;
      TextView textNotifications = ViewBindings.findChildViewById(rootView, id);
      if (textNotifications == null) {
        break missingId;
      }

      // Reached once both lookups succeed; the root is cast here, so a root of another type fails
      // with ClassCastException instead.
      return new FragmentNotificationsBinding((ConstraintLayout) rootView, framelayoutMain,
          textNotifications);
    }
    // For example, with text_notifications absent, id holds R.id.text_notifications and the
    // message ends in com.zalnovo.yunxi:id/text_notifications.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
