/*
 * Runs an alphabet lesson in rounds: each round splits the alphabet into groups of letters, called
 * cards, laid out six to a page. In the show phase, a popup plays the letters of each card on the
 * page in turn and highlights them. In the quiz phase, the page's cards appear in shuffled slots,
 * one card's letters are played, and the child taps the matching card. A correct tap moves to the
 * next card, then to the next page, then to a finer round with more and smaller cards, until a
 * card would hold fewer than one letter. Right and wrong taps are counted in Statistics, which is
 * reloaded from and saved to SharedPreferences around pause and resume, so the counts add up
 * across sessions.
 */
package com.obnovia.likekids.abc;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnovia.likekids.Quiz;
import com.obnovia.likekids.R;
import com.obnovia.likekids.UISounds;
import com.obnovia.likekids.Utility;

import java.util.ArrayList;

public class QuizActivity extends AlphabetActivity {

    /**
     * Position i in this array is the tag and the mIdxs slot of the view; the second and third
     * entries hold txt_view2 and txt_view1.
     */
    private static final int[] s_CIDs = new int[]{R.id.txt_view0, R.id.txt_view2, R.id.txt_view1, R.id.txt_view3, R.id.txt_view4, R.id.txt_view5};

    /**
     * The phase decides what a touch does, whether the delay callback advances mCurrentLetter, and
     * what onResume rebuilds.
     */
    private enum eState
    {
        show,
        quiz,
        finish
    }

    private static final String KEY_STATE = "state";
    private static final String KEY_NPAGES = "nPages";
    private static final String KEY_PAGE = "nPage";
    private static final String KEY_IDX = "idxs";
    private static final String KEY_IDX_SOUND = "idxsSnd";
    private static final String KEY_CURRENT = "current";
    private static final String KEY_CURRENT_LEFT = "currentLeft";
    private static final String KEY_PAUSED = "paused";

    /**
     * Delays handed to playLetters: the Ltts values apply between letters, the Card values once no
     * letters remain.
     */
    static final private int sDelayCard_show = 1000;
    static final private int sDelayLtts_show = 500;
    static final private int sDelayCard_quiz = 1500;
    static final private int sDelayLtts_quiz = 500;

    public static class Statistics
    {
        /**
         * Keys are built from another class's name, so the stored counts are read and written
         * under that name plus "good" or "bad".
         */
        private static final String sSavePrefix = Quiz.SavedState.class.getName() + ".";

        public int good=0;
        public int bad=0;

        public void save(SharedPreferences.Editor pe) {
            pe.putInt(sSavePrefix+"good", good);
            pe.putInt(sSavePrefix+"bad", bad);
        }

        public void load(SharedPreferences sp) {
            good = sp.getInt(sSavePrefix+"good", 0);
            bad = sp.getInt(sSavePrefix+"bad", 0);
        }

        /**
         * Fraction of wrong taps, 0 when nothing was answered; for example 3 good and 1 bad give
         * 1/4 = 0.25.
         */
        public float getErrorRate() { return good+bad==0 ? 0 : bad/(float)(good+bad); }
    }

    private Statistics mStatistics = new Statistics();

    private eState mState = eState.show;

    private final static int cardsPerPage = 6;

    /**
     * Card index on the page while showing, question index into mIdxsSnd while quizzing.
     */
    private int mCurrent = 0;
    /**
     * Index of the last letter highlighted on the current card, or -1 before the first; used to
     * resume playback mid-card.
     */
    private int mCurrentLetter = -1;
    /**
     * mIdxs maps each screen slot to a card of mCurTask, and mIdxsSnd gives the order in which
     * cards are asked; both are shuffled permutations of 0 to 5.
     */
    private int[] mIdxs = new int[] {0, 1, 2, 3, 4, 5};
    private int[] mIdxsSnd = new int[] {0, 1, 2, 3, 4, 5};
    /**
     * mCurSet holds every card of the round, mCurLeft the cards not yet taken onto a page,
     * mCurTask the cards of the current page.
     */
    private ArrayList< ArrayList<String> > mCurSet = new ArrayList< ArrayList<String> >();
    private ArrayList< ArrayList<String> > mCurTask = new ArrayList< ArrayList<String> >();
    private ArrayList< ArrayList<String> > mCurLeft = new ArrayList< ArrayList<String> >();

    private View.OnTouchListener mOnTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionevent)
        {
            if(eState.quiz==mState)
            {
                mPlayer.stop();
                // The view's tag is its slot, so mIdxs gives the tapped card, which must equal the
                // card whose letters were played for the current question.
                if(mIdxs[(Integer)view.getTag()]!=mIdxsSnd[mCurrent])
                {
                    UISounds.playBad();
                    ++mStatistics.bad;
                }
                else
                {
                    ++mStatistics.good;
                    UISounds.playGood();
                    ++mCurrent;
                    if(mCurrent<mCurTask.size())
                        showTask();
                    else
                    {
                        // After the page's last question, the next page starts with a new show;
                        // finishQuiz runs only when nextPage cannot build a finer round.
                        if(nextPage())
                            startShow();
                        else
                            finishQuiz();
                    }
                }

            }
            // Returning false leaves the touch unconsumed for further handling.
            return false;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // With no letters there is nothing to split into cards, so the activity closes at once.
        if(!mAlphabet.isEmpty())
        {
            setContentView(R.layout.alphabet_quiz);

            for(int i=0; s_CIDs.length!=i; ++i)
            {
                // The tag is read back as an Integer slot index by mOnTouch.
                findViewById(s_CIDs[i]).setTag(Integer.valueOf(i));
            }

            LinearLayout btns = (LinearLayout) findViewById(R.id.buttons);

            ((ImageButton) btns.findViewById(R.id.btn_pause)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if(!isPaused())
                        pauseShow();
                    else
                        resumeShow();
                }
            });

            ((ImageButton) btns.findViewById(R.id.btn_next)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    nextPopup();
                }
            });

            ((ImageButton) btns.findViewById(R.id.btn_skip)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    startQuiz();
                }
            });

            LinearLayout btnsQuiz = (LinearLayout)findViewById(R.id.toolbar);
            btnsQuiz.findViewById(R.id.ImageButtonSee).setVisibility(View.GONE);
            btnsQuiz.findViewById(R.id.delim0).setVisibility(View.GONE);
            btnsQuiz.findViewById(R.id.ImageButtonText).setVisibility(View.GONE);
            btnsQuiz.findViewById(R.id.delim2).setVisibility(View.GONE);

            ((ImageButton) btnsQuiz.findViewById(R.id.ImageButtonSay) ).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    playCurrentTask();
                }
            });
            ((ImageButton) btnsQuiz.findViewById(R.id.ImageButtonRepeat) ).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    startShow();
                }
            });


            if(null!=savedInstanceState)
            {
                {
                    final int state=savedInstanceState.getInt(KEY_STATE);
                    // Missing or unknown values fall through: 0 maps to show, anything other than
                    // the show or quiz ordinals maps to finish.
                    mState = (state==eState.show.ordinal() ? eState.show : (state==eState.quiz.ordinal() ? eState.quiz : eState.finish));
                }

                {
                    final int nPages=savedInstanceState.getInt(KEY_NPAGES);
                    final int page=savedInstanceState.getInt(KEY_PAGE);
                    // Rebuilding the same number of pages gives the same cards, so dropping page
                    // times six cards from the head and then calling nextPage puts the saved page
                    // back on screen.
                    calcPages(nPages);

                    // skip the cards of the pages already passed
                    mCurLeft.addAll(mCurSet);
                    for(int i=0; i<page && !mCurLeft.isEmpty(); ++i)
                    {
                        for(int j=0; j!=cardsPerPage && !mCurLeft.isEmpty(); ++j )
                        {
                            mCurLeft.remove(0);
                        }
                    }
                }
                mCurrent = savedInstanceState.getInt(KEY_CURRENT);
                mIdxs = savedInstanceState.getIntArray(KEY_IDX);
                mIdxsSnd = savedInstanceState.getIntArray(KEY_IDX_SOUND);
                if(mState.equals(eState.show))
                {
                    final boolean paused = savedInstanceState.getBoolean(KEY_PAUSED);
                    mCurrentLetter = savedInstanceState.getInt("currentLetter");
                    setPaused(paused);
                }
                // Both branches need nextPage to fill mCurTask and the card views; on restore it
                // takes the page right after those skipped.
                nextPage();
            }
            else
            {
                nextPage();
            }
        }
        else
        {
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_STATE, mState.ordinal());
        // Example: 12 cards with 6 left give 2 pages and page (12 - 6 - 1) / 6 = 0; with none left
        // the page is (12 - 0 - 1) / 6 = 1.
        outState.putInt(KEY_NPAGES, mCurSet.size() / cardsPerPage);
        outState.putInt(KEY_PAGE, (mCurSet.size() - mCurLeft.size() - 1) / cardsPerPage);
        outState.putInt(KEY_CURRENT, mCurrent);
        outState.putInt(KEY_CURRENT_LEFT, mCurLeft.size());
        outState.putIntArray(KEY_IDX, mIdxs);
        outState.putIntArray(KEY_IDX_SOUND, mIdxsSnd);

        if(eState.show.equals(mState))
        {
            outState.putBoolean(KEY_PAUSED, isPaused());
            outState.putInt("currentLetter", mCurrentLetter);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        saveState();
        stopCurrentPopup();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Reloading here overwrites the in-memory counts with the ones saved in onPause or
        // finishQuiz.
        loadState(this, mStatistics);

        if(mState.equals(eState.show))
        {
            View popup = findViewById(R.id.alphabet_popup_view);
            popup.setVisibility(View.VISIBLE);
            if(!isPaused())
            {
                // replay the letter that was interrupted
                if(-1!=mCurrentLetter)
                    --mCurrentLetter;
                continueCardPopup();
            }
            else
            {
                // While paused, only the card's letters and the highlight are redrawn; nothing
                // plays until resume.
                showPopupSequence();

                LettersField tx = (LettersField) popup.findViewById(R.id.txt);
                tx.highlight(mCurrentLetter);


            }
        }

        if(mState.equals(eState.finish))
            finishQuiz();


    }

    @Override
    protected void onStop()
    {
        super.onStop();
        mPlayer.stop();
    }

    private void startShow() {
        mState = eState.show;
        mCurrent = 0;
        showCardPopup();
    }

    private void pauseShow() {
        stopCurrentPopup();
        setPaused(true);
    }

    private void resumeShow()
    {
        // continueCardPopup skips mCurrentLetter + 1 letters, so stepping back one lets the
        // interrupted letter play again.
        --mCurrentLetter;
        continueCardPopup();
    }

    private void nextPopup() {
        // Skips the rest of the current card; past the page's last card the quiz starts instead.
        ++mCurrent;
        mCurrentLetter = -1;
        if (mCurrent >= mCurTask.size())
            startQuiz();
        else {
            stopCurrentPopup();
            continueCardPopup();
        }
    }

    private void showCardPopup() {
        mCurrentLetter = -1;
        findViewById(R.id.alphabet_popup_view).setVisibility(View.VISIBLE);
        continueCardPopup();
    }

    void continueCardPopup()
    {
        // Any new playback clears the paused look of the pause button.
        setPaused(false);
        final ArrayList<String> playSequence = showPopupSequence();
        final View popup = findViewById(R.id.alphabet_popup_view);
        LettersField tx = (LettersField) popup.findViewById(R.id.txt);

        // Runs when the card's letters finish; the state check keeps a card ending after startQuiz
        // from moving the show on.
        MediaPlayer.OnCompletionListener onEnd = new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                popup.setVisibility(View.GONE);
                if (eState.show == mState) {
                    ++mCurrent;
                    if (mCurrent >= mCurTask.size())
                        startQuiz();
                    else
                        showCardPopup();
                }
            }
        };
        // play only the letters after the last one already played
        ArrayList<String> tPlay = (ArrayList<String>)playSequence.clone();
        // Example: with mCurrentLetter at 1, two letters are removed and playback starts at the
        // third; at -1 nothing is removed.
        for(int i=0; i<mCurrentLetter+1 && !tPlay.isEmpty(); ++i)
            tPlay.remove(0);
        play(tPlay, onEnd, tx);
    }

    private ArrayList<String> showPopupSequence()
    {
        View popup = findViewById(R.id.alphabet_popup_view);
        ArrayList<String> list;

        if (mCurrent < mCurTask.size())
            list = mCurTask.get(mCurrent);
        else
            list = new ArrayList<String>();

        LettersField tx = (LettersField) popup.findViewById(R.id.txt);
        tx.setSequence(list);
        return list;
    }

    private void stopCurrentPopup()
    {
        mPlayer.stop();
    }

    private void setPaused(boolean paused)
    {
        LinearLayout btns = (LinearLayout) findViewById(R.id.buttons);
        ImageButton pauseButton = (ImageButton) btns.findViewById(R.id.btn_pause);
        pauseButton.setImageResource(paused ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause);
        pauseButton.setTag(paused);
    }

    private boolean isPaused()
    {
        LinearLayout btns = (LinearLayout) findViewById(R.id.buttons);
        ImageButton pauseButton = (ImageButton) btns.findViewById(R.id.btn_pause);
        Object tag = pauseButton.getTag();
        return null==tag ? false : (Boolean)tag;
    }

    private void startQuiz() {
        mPlayer.stop();
        mState = eState.quiz;
        mCurrent = 0;
        // The question order is shuffled once per quiz, while the slot layout is reshuffled for
        // every question in showTask.
        Utility.shuffle(mIdxsSnd);
        findViewById(R.id.alphabet_popup_view).setVisibility(View.GONE);
        showTask();
    }

    private void showTask() {
        Utility.shuffle(mIdxs);
        displayCards();
        playCurrentTask();
    }

    private void playCurrentTask() {
        // The bounds checks keep the Say button quiet when no question is active, such as after
        // the last correct answer.
        if (mCurrent >= 0 && mCurrent < mIdxsSnd.length)
        {
            final int taskIdx = mIdxsSnd[mCurrent];
            if( taskIdx >= 0 && taskIdx < mCurTask.size())
                play(mCurTask.get(taskIdx), null, null);
        }
    }


    // splits the alphabet evenly over pages*cardsPerPage cards
    private boolean calcPages(int pages)
    {
        final int letters = mAlphabet.size();
        // Letters per card; for 26 letters one page gives 26 / 6 ≈ 4.33, and five pages give 26 /
        // 30 ≈ 0.87, which is refused.
        final double step = letters / (double)pages / cardsPerPage;
        if(step<1)
            return false;
        else        {
            mCurSet.clear();
            for(int i=0, j=0; i!=pages*cardsPerPage; ++i)
            {
                if(mCurSet.size()<i+1)
                    mCurSet.add(new ArrayList<String>() );
                // Card i takes letters up to (i+1)*step, so with step 4.33 the cards get 5, 4, 4,
                // 5, 4 and 4 letters, and j never rewinds, so each letter lands on one card.
                for(; j<letters && j<(i+1)*step; ++j)
                {
                    mCurSet.get(i).add(mAlphabet.get(j));
                }

            }
            return true;
        }
    }

    private boolean nextPage() {

        if (mCurLeft.isEmpty())
        {
            // Each new round adds one page: the first call sees an empty set and asks for 1 page,
            // after 6 cards it asks for 2, after 12 for 3.
            final int pages = mCurSet.size()/cardsPerPage + 1;

            if(!calcPages(pages))
            {
                return false;
            }

            mCurLeft.addAll(mCurSet);
        }

        mCurTask.clear();
        while(!mCurLeft.isEmpty() && cardsPerPage>mCurTask.size())
        {
            // Cards are always taken from the head, up to 6 per page.
            mCurTask.add(mCurLeft.remove(0));
        }
        displayCards();
        return true;

    }

    int getCurrentTaskIndex() {
        // Counts pages already taken and steps back one, so the page on screen has index 0 before
        // and after the first page is taken; with 12 cards and none left it gives 1.
        int index = (mCurSet.size() - mCurLeft.size()) / cardsPerPage;
        if (index > 0)
            --index;
        return index;
    }

    private void displayCards()
    {
        for(int i=0; s_CIDs.length!=i; ++i)
        {
            TextView tv = (TextView)findViewById( s_CIDs[i] );
            // Slots beyond the cards of the page are hidden and lose their touch listener.
            final boolean isEnabled = i<mCurTask.size();
            tv.setVisibility(isEnabled ? View.VISIBLE : View.GONE);
            tv.setOnTouchListener(isEnabled ? mOnTouch : null);
            if(isEnabled)
                tv.setText(getString(mCurTask.get(mIdxs[i])));
        }
    }

    public void play(ArrayList<String> set, MediaPlayer.OnCompletionListener onend, final LettersField tx)
    {
        lettersPlaybackInterface lpi;
        lpi = new lettersPlaybackInterface()
        {
            @Override
            public int getNewPlaybackDelay(int lettersRemaining)
            {
                // In the show phase each delay request advances and highlights the next letter; in
                // the quiz no field is passed, so nothing is highlighted.
                if(eState.show==mState)
                    ++mCurrentLetter;
                if(null!=tx)
                    tx.highlight(mCurrentLetter);
                int delay = eState.show==mState ? sDelayLtts_show : sDelayLtts_quiz;
                if(eState.show==mState)
                {
                    // A longer pause follows the last letter of a card before the completion
                    // listener runs.
                    if(0 == lettersRemaining)
                        delay = sDelayCard_show;
                }
                else
                {
                    if(0==lettersRemaining)
                        delay = sDelayCard_quiz;
                }
                return delay;
            }
        };

        playLetters(set, onend, lpi, 0);
    }

    void finishQuiz()
    {
        saveState();
        // The statistics are saved before the phase changes, and onResume calls finishQuiz again
        // to show the message once more.
        mState = eState.finish;
        showFinishMessage(R.string.StrLessonFinishedMessage, R.string.Yes);
    }

    static public Statistics getStatistics(Context context)
    {
        final Statistics statistics = new Statistics();
        loadState(context, statistics);
        return statistics;
    }

    static private void loadState(Context context, Statistics statistics)
    {
        // The same preferences name is used by saveState, so getStatistics reads what the activity
        // last saved.
        statistics.load( context.getSharedPreferences("abc.quiz", MODE_PRIVATE) );
    }

    private void saveState() {
        SharedPreferences.Editor ed = getSharedPreferences("abc.quiz", MODE_PRIVATE).edit();
        mStatistics.save(ed);

        // commit writes synchronously, so the counts are stored before onPause returns.
        ed.commit();
    }

}
