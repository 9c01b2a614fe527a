/*
 * Binds the custom_dialog_box layout to typed fields: a CardView root holding the title, p1, p2,
 * p2_1, p2_2, p3, middle and bottom text views plus the agree and reject buttons. inflate creates
 * the view tree and hands its root to bind. bind looks up each required child in turn and
 * constructs the binding only when all ten are found. Apart from these fixed references, the
 * object keeps no state.
 */
package com.zalnovo.yunxi.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalnovo.yunxi.R;

/**
 * Use the static factory methods {@link #inflate(LayoutInflater)}, {@link #inflate(LayoutInflater,
 * ViewGroup, boolean)} or {@link #bind(View)} to create a new instance.
 */
public final class CustomDialogBoxBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final TextView bottom;

  @NonNull
  public final Button btnAgree;

  @NonNull
  public final Button btnReject;

  @NonNull
  public final TextView middle;

  @NonNull
  public final TextView p1;

  @NonNull
  public final TextView p2;

  /**
   * Holds the view with ID p2_1; the underscore is dropped in the field name, just as p2_2 becomes
   * p22.
   */
  @NonNull
  public final TextView p21;

  @NonNull
  public final TextView p22;

  @NonNull
  public final TextView p3;

  @NonNull
  public final TextView title;

  private CustomDialogBoxBinding(@NonNull CardView rootView, @NonNull TextView bottom,
      @NonNull Button btnAgree, @NonNull Button btnReject, @NonNull TextView middle,
      @NonNull TextView p1, @NonNull TextView p2, @NonNull TextView p21, @NonNull TextView p22,
      @NonNull TextView p3, @NonNull TextView title) {
    this.rootView = rootView;
    this.bottom = bottom;
    this.btnAgree = btnAgree;
    this.btnReject = btnReject;
    this.middle = middle;
    this.p1 = p1;
    this.p2 = p2;
    this.p21 = p21;
    this.p22 = p22;
    this.p3 = p3;
    this.title = title;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static CustomDialogBoxBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CustomDialogBoxBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while keeping attachToRoot false lets the root take the parent's layout
    // params without being attached yet; attaching happens only through the explicit addView
    // below.
    View root = inflater.inflate(R.layout.custom_dialog_box, parent, false);
    // When attachToParent is true, parent must be non-null, whereas the one-argument overload
    // passes null together with false.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CustomDialogBoxBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its ID in id before searching, so a break out of this block leaves id
    // naming the first missing child; the checks run in the fixed order bottom through title.
    missingId: {
      id = R.id.bottom;
      TextView bottom = ViewBindings.findChildViewById(rootView, id);
      if (bottom == null) {
        break missingId;
      }

      id = R.id.btn_agree;
      Button btnAgree = ViewBindings.findChildViewById(rootView, id);
      if (btnAgree == null) {
        break missingId;
      }

      id = R.id.btn_reject;
      Button btnReject = ViewBindings.findChildViewById(rootView, id);
      if (btnReject == null) {
        break missingId;
      }

      id = R.id.middle;
      TextView middle = ViewBindings.findChildViewById(rootView, id);
      if (middle == null) {
        break missingId;
      }

      id = R.id.p1;
      TextView p1 = ViewBindings.findChildViewById(rootView, id);
      if (p1 == null) {
        break missingId;
      }

      id = R.id.p2;
      TextView p2 = ViewBindings.findChildViewById(rootView, id);
      if (p2 == null) {
        break missingId;
      }

      id = R.id.p2_1;
      TextView p21 = ViewBindings.findChildViewById(rootView, id);
      if (p21 == null) {
        break missingId;
      }

      id = R.id.p2_2;
      TextView p22 = ViewBindings.findChildViewById(rootView, id);
      if (p22 == null) {
        break missingId;
      }

      id = R.id.p3;
      TextView p3 = ViewBindings.findChildViewById(rootView, id);
      if (p3 == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // Reached only after all ten lookups returned non-null; the cast to CardView throws
      // ClassCastException if the layout root is another type.
      return new CustomDialogBoxBinding((CardView) rootView, bottom, btnAgree, btnReject, middle,
          p1, p2, p21, p22, p3, title);
    }
    // getResourceName turns the numeric ID into a package:type/entry string, for example
    // com.zalnovo.yunxi:id/p2_1 when that view is absent, and the exception carries it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
