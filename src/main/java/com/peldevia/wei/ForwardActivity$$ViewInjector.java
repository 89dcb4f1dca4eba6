/*
 * Binds the forward screen's layout views to the activity's fields and wires its click handlers,
 * so the activity can use its views and react to taps without looking them up itself. inject runs
 * once against an inflated layout, and ButterKnife.inject in the activity's onCreate triggers it
 * after setContentView. It looks up each view by id, casts it to the field's type where the field
 * is not a plain View, and stores it on the target. reset clears the same fields afterwards.
 */
package com.peldevia.wei;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

/**
 * The type parameter lets one injector serve ForwardActivity and its subclasses; the Finder
 * decides whether source is searched as an activity or a view.
 */
public class ForwardActivity$$ViewInjector<T extends com.peldevia.wei.ForwardActivity> implements ButterKnife.Injector<T> {
    @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // findRequiredView fails with the given description in its error message if the id is
        // missing, so a layout without forwardList stops injection here.
        view = finder.findRequiredView(source, R.id.forwardList, "field 'mForwardList'");
        // castView casts the found view to the declared field type (ListView here), so a layout
        // element of the wrong type fails at injection time.
        target.mForwardList = finder.castView(view, R.id.forwardList, "field 'mForwardList'");
        view = finder.findRequiredView(source, R.id.noFrdText, "field 'noFrdText'");
        target.noFrdText = finder.castView(view, R.id.noFrdText, "field 'noFrdText'");
        view = finder.findRequiredView(source, R.id.toggleButton, "field 'toggleButton'");
        target.toggleButton = finder.castView(view, R.id.toggleButton, "field 'toggleButton'");
        // previewIv serves as both a field and a click target, so the same lookup feeds the cast
        // and the listener below.
        view = finder.findRequiredView(source, R.id.previewIv, "field 'previewIv' and method 'enlargePreview'");
        target.previewIv = finder.castView(view, R.id.previewIv, "field 'previewIv'");
        // The debouncing listener ignores a second click arriving before the first has been
        // handled, so one tap cannot open two previews.
        view.setOnClickListener(
          new DebouncingOnClickListener() {
            @Override public void doClick(
              View p0
            ) {
              // enlargePreview takes no argument, so the clicked view p0 is dropped here.
              target.enlargePreview();
            }
          });
        view = finder.findRequiredView(source, R.id.valleyToggleHolder, "field 'valleyToggleHolder'");
        // Fields declared as plain View need no cast and are assigned directly.
        target.valleyToggleHolder = view;
        view = finder.findRequiredView(source, R.id.previewWidget, "field 'previewWidget'");
        target.previewWidget = view;
        view = finder.findRequiredView(source, R.id.shareWidget, "field 'shareWidget'");
        target.shareWidget = view;
        view = finder.findRequiredView(source, R.id.toggleBackgroundOff, "field 'toggleBackgroundOff'");
        target.toggleBackgroundOff = view;
        view = finder.findRequiredView(source, R.id.linkWidget, "field 'linkWidget'");
        target.linkWidget = view;
        view = finder.findRequiredView(source, R.id.linkText, "field 'linkText'");
        target.linkText = finder.castView(view, R.id.linkText, "field 'linkText'");
        // toggleBackground is bound only for its click and has no field.
        view = finder.findRequiredView(source, R.id.toggleBackground, "method 'toggleValley'");
        view.setOnClickListener(
          new DebouncingOnClickListener() {
            @Override public void doClick(
              View p0
            ) {
              // The clicked view is passed on because toggleValley reads and flips that view's own
              // selected state.
              target.toggleValley(p0);
            }
          });
        view = finder.findRequiredView(source, R.id.facebookBtn, "method 'toggleShareFb'");
        view.setOnClickListener(
          new DebouncingOnClickListener() {
            @Override public void doClick(
              View p0
            ) {
              target.toggleShareFb(p0);
            }
          });
        view = finder.findRequiredView(source, R.id.wechatBtn, "method 'toggleWechat'");
        view.setOnClickListener(
          new DebouncingOnClickListener() {
            @Override public void doClick(
              View p0
            ) {
              target.toggleWechat(p0);
            }
          });
        view = finder.findRequiredView(source, R.id.weiboBtn, "method 'toggleShareWb'");
        view.setOnClickListener(
          new DebouncingOnClickListener() {
            @Override public void doClick(
              View p0
            ) {
              target.toggleShareWb(p0);
            }
          });
    }

    /**
     * reset clears only the fields; listeners already set stay on the views.
     */
    @Override public void reset(T target) {
        target.mForwardList = null;
        target.noFrdText = null;
        target.toggleButton = null;
        target.previewIv = null;
        target.valleyToggleHolder = null;
        target.previewWidget = null;
        target.shareWidget = null;
        target.toggleBackgroundOff = null;
        target.linkWidget = null;
        target.linkText = null;
    }
}
