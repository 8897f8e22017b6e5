package com.torrelio.youtu.base;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.torrelio.youtu.utils.ActivityUtil;

import java.lang.reflect.ParameterizedType;

/**
 * Base of the screens: sets the layout through DataBindingUtil, builds the view model from the first type
 * argument, then runs initViews and initData; clicks come through android:onClick="onClick" in the layouts.
 */
public abstract class BaseMvvmActivity<VM, VDB extends ViewDataBinding> extends AppCompatActivity implements View.OnClickListener {
    protected VM mViewModel;
    protected VDB mViewDataBinding;
    protected Activity mContext;
    private Dialog loadingDialog;

    protected abstract int getLayoutId();

    /** A colour resource id. */
    protected abstract int getNavigationBarColor();

    protected void initViews() {
    }

    protected void initData() {
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        // getNavigationBarColor must return a colour resource id; a raw colour value throws
        // Resources.NotFoundException.
        getWindow().setNavigationBarColor(ContextCompat.getColor(this, getNavigationBarColor()));
        mViewDataBinding = DataBindingUtil.setContentView(this, getLayoutId());
        try {
            // Works only when the concrete screen directly extends this class with real type
            // arguments; a further subclass or a raw type fails the cast.
            Class<VM> vmClass = (Class<VM>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
            // The view model needs a public no-argument constructor, or the screen fails in
            // onCreate.
            mViewModel = vmClass.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Paired with removeActivity in onDestroy.
        ActivityUtil.addActivity(this);
        initViews();
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissed here, so the dialog does not outlive its screen's window.
        hindLoading();
        ActivityUtil.removeActivity(this);
    }

    public VDB getViewDataBinding() {
        return mViewDataBinding;
    }

    /** Unique per instance, so tagged broadcasts reach only the screen that asked. */
    public String getTag() {
        return getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(this));
    }

    public void showLoading() {
        // Built once per screen and reused; it cannot be cancelled, so only hindLoading closes it.
        if (loadingDialog == null) {
            loadingDialog = new Dialog(this);
            loadingDialog.setContentView(new ProgressBar(this));
            loadingDialog.setCancelable(false);
        }
        loadingDialog.show();
    }

    public void hindLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }
}
