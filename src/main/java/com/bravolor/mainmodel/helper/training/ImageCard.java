/*
 * Shows a single drawable as a card and reports to its activity when a flip-in animation finishes.
 * The drawable id arrives through the fragment arguments; it is read in onCreate and set on the
 * image in onCreateView. onCreateAnimator attaches an end listener only for the card_flip_right_in
 * animation on the entering fragment. The hosting activity has to implement ImageCard.Listener to
 * receive the callback.
 */
package com.bravolor.mainmodel.helper.training;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bravolor.model.R;

public class ImageCard extends Fragment {

    public static final String TAG = "image_card_fragment";

    ImageView imageView;
    /**
     * Drawable resource id; stays 0 when no arguments were given.
     */
    int resId;

    public ImageCard() {

    }

    public static ImageCard newInstance(int id) {
        ImageCard card = new ImageCard();

        Bundle arguments = new Bundle();
        arguments.putInt("res_id", id);
        card.setArguments(arguments);

        return card;

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getArguments() != null){
            resId = getArguments().getInt("res_id");
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.simple_image_card, null);


        imageView = (ImageView) root.findViewById(R.id.image_view);

        // If setting the resource throws, the grey heart drawable is shown instead.
        try {
            imageView.setImageResource(resId);
        } catch (Exception e) {
            imageView.setImageResource(R.drawable.ic_heart_grey_276);
        }

        // Turns off clipping so children may draw outside the card's bounds; onViewCreated applies
        // the same to the view it receives.
        LinearLayout cardRoot = (LinearLayout) root;
        cardRoot.setClipChildren(false);
        cardRoot.setClipToPadding(false);

        return root;

    }

    @Override
    public void onViewCreated(View parent, Bundle savedInstanceState) {
        super.onViewCreated(parent, savedInstanceState);

        ViewGroup root = (ViewGroup)parent;
        root.setClipChildren(false);
        root.setClipToPadding(false);
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {

        // Other transitions fall through to the default animator.
        if (nextAnim == R.animator.card_flip_right_in) {

            Animator animator = AnimatorInflater.loadAnimator(getActivity(), nextAnim);

            if (enter) {

                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {

                        try {
                            // The callback passes true when the shown drawable is the grey heart.
                            // A null activity is skipped, and any exception, such as a failed cast
                            // to Listener, is ignored.
                            if(getActivity() != null){
                                ((ImageCard.Listener)getActivity())
                                        .onLikeAnimationEnd(resId == R.drawable.ic_heart_grey_276);
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            }

            return animator;
        }

        return super.onCreateAnimator(transit, enter, nextAnim);
    }

    public interface Listener {
        void onLikeAnimationEnd(boolean isLiked);
    }
}
