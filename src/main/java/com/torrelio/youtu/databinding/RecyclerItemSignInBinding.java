/*
 * Holds typed references to a sign-in list row: the row's root LinearLayout, a back container, day
 * and week text views, and a select image. The inflate methods create the row and hand it to bind.
 * bind finds each required child by id and fails with the name of the first one missing. No data
 * binding or dirty tracking is involved; callers set the views directly.
 */
package com.torrelio.youtu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.torrelio.youtu.R;

public final class RecyclerItemSignInBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout itemSignInBack;

  @NonNull
  public final TextView itemSignInDay;

  @NonNull
  public final ImageView itemSignInSelect;

  @NonNull
  public final TextView itemSignInWek;

  private RecyclerItemSignInBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout itemSignInBack, @NonNull TextView itemSignInDay,
      @NonNull ImageView itemSignInSelect, @NonNull TextView itemSignInWek) {
    this.rootView = rootView;
    this.itemSignInBack = itemSignInBack;
    this.itemSignInDay = itemSignInDay;
    this.itemSignInSelect = itemSignInSelect;
    this.itemSignInWek = itemSignInWek;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RecyclerItemSignInBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the caller must add the row to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RecyclerItemSignInBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always called with false so that it returns the row rather than the parent;
    // attaching is done separately below.
    View root = inflater.inflate(R.layout.recycler_item_sign_in, parent, false);
    if (attachToParent) {
      // parent must be non-null when attachToParent is true, or addView throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RecyclerItemSignInBinding bind(@NonNull View rootView) {
    // Name of the first required view that is missing
    String missingId;
    // missingId is set just before each lookup, so a break reports the first missing view. For
    // example, a layout without item_sign_in_day fails with "Missing required view with ID:
    // itemSignInDay".
    missingId: {
      missingId = "itemSignInBack";
      LinearLayout itemSignInBack = rootView.findViewById(R.id.item_sign_in_back);
      if (itemSignInBack == null) {
        break missingId;
      }

      missingId = "itemSignInDay";
      TextView itemSignInDay = rootView.findViewById(R.id.item_sign_in_day);
      if (itemSignInDay == null) {
        break missingId;
      }

      missingId = "itemSignInSelect";
      ImageView itemSignInSelect = rootView.findViewById(R.id.item_sign_in_select);
      if (itemSignInSelect == null) {
        break missingId;
      }

      missingId = "itemSignInWek";
      TextView itemSignInWek = rootView.findViewById(R.id.item_sign_in_wek);
      if (itemSignInWek == null) {
        break missingId;
      }

      // The cast requires the row's top view to be a LinearLayout; any other type throws
      // ClassCastException instead of the missing-view error.
      return new RecyclerItemSignInBinding((LinearLayout) rootView, itemSignInBack, itemSignInDay,
          itemSignInSelect, itemSignInWek);
    }
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
