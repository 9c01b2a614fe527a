/*
 * Binds the premission_dialog_box layout to typed public fields: a CardView root with the top, p1,
 * middle and bottom text views plus the agree and reject buttons. inflate creates the view tree
 * and passes its root to bind. bind resolves the six children in a fixed order and constructs the
 * binding only when all are present. It follows the same structure as CustomDialogBoxBinding but
 * has a top view in place of title and no p2 or p3 fields.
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
public final class PremissionDialogBoxBinding implements ViewBinding {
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
  public final TextView top;

  private PremissionDialogBoxBinding(@NonNull CardView rootView, @NonNull TextView bottom,
      @NonNull Button btnAgree, @NonNull Button btnReject, @NonNull TextView middle,
      @NonNull TextView p1, @NonNull TextView top) {
    this.rootView = rootView;
    this.bottom = bottom;
    this.btnAgree = btnAgree;
    this.btnReject = btnReject;
    this.middle = middle;
    this.p1 = p1;
    this.top = top;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static PremissionDialogBoxBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflating without a parent means the root's own layout_ attributes are not applied as
    // LayoutParams.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PremissionDialogBoxBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.premission_dialog_box, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PremissionDialogBoxBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Lookups run bottom, btn_agree, btn_reject, middle, p1, top; the first null stops the
      // block, so a layout missing both btn_reject and top reports only btn_reject.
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

      id = R.id.top;
      TextView top = ViewBindings.findChildViewById(rootView, id);
      if (top == null) {
        break missingId;
      }

      // Every argument here has passed its null check; the CardView cast is the one check left and
      // throws ClassCastException on a different root type.
      return new PremissionDialogBoxBinding((CardView) rootView, bottom, btnAgree, btnReject,
          middle, p1, top);
    }
    // id names the first missing child, which getResourceName renders as, for example,
    // com.zalnovo.yunxi:id/top.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
