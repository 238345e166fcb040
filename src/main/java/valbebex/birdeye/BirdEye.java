/*
 * Runs a full-screen colour-spotting game in one activity that switches between three stacked
 * panels: a main menu, a mode menu and a game grid. Picking a mode calls startGame, which resets
 * the score and wrong count, sets the colour gap for that mode, starts a 30-second countdown for
 * Pro and Expert, and builds level 1 through initializeGameGrid. Each level fills an n-by-n grid
 * with one base colour and one darker cell. Tapping that cell scores and rebuilds the grid for the
 * next level, while any other tap counts as a wrong attempt. gameOver ends the game when level 10
 * is cleared, the wrong-tap limit is reached or time runs out; it stores a beaten best score
 * through Utils and shows a result popup that leads back to the main menu.
 */
package valbebex.birdeye;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import valbebex.birdeye.util.Utils;

public class BirdEye extends Activity {

    /**
     * Each correct tap scores this times the level, so a game that clears all ten levels scores
     * 100 × (1 + 2 + … + 10) = 5500.
     */
    private final int BASE_SCORE = 100;

    /**
     * Last level; finding the odd cell here ends the game with reason 1 instead of building
     * another grid.
     */
    private final int MAX_NUM_OF_LEVELS = 10;
    /**
     * Side length of the level-1 grid; each later level adds one row and one column, so level 10
     * is 11 by 11 with 121 cells.
     */
    private final int MIN_GRID_SIZE = 2;
    /**
     * Margin in pixels on every side of a cell; cell width and height subtract it twice, so a cell
     * plus its margins fills one grid slot.
     */
    private final int GRID_GAP = 2;

    /**
     * Values for mCurrentPanel, which onBackPressed reads to decide whether back leaves the app,
     * returns to the main menu or leaves a running game.
     */
    private final int MAIN_MENU_PANEL = 1;
    private final int MODE_MENU_PANEL = 2;
    private final int GAME_GRID_PANEL = 3;

    /**
     * Set by checkHighScore once the score passes the stored best for the mode and cleared by
     * startGame; gameOver writes stats only when it is true.
     */
    private boolean mIsBestScoreUpdated = false;

    /**
     * Values for mGameMode; startGame uses them to pick the colour gap and the timer, and they are
     * passed to Utils when reading and writing the best score.
     */
    public final static int MODE_AMATEUR = 0;
    public final static int MODE_PRO = 1;
    public final static int MODE_EXPERT = 2;

    /**
     * Counts wrong taps across all levels of one game; only startGame resets it.
     */
    private int mWrongAttempt = 0;
    private int mScore = 0;
    private int mGameMode;
    /**
     * How many percent darker the odd cell is at level 1: 14 for Amateur, 12 for Pro and 10 for
     * Expert. Each later level lowers the gap by one point.
     */
    private int mMaxColorDiff;
    private int mCurrentPanel = MAIN_MENU_PANEL;

    /**
     * One timer spans the whole game, not a single level. It is created only for Pro and Expert
     * and is cancelled on reasons 1 and 2 and on back from the grid.
     */
    private CountDownTimer myCountdownTimer;

    /**
     * The three panels share the screen, and the handlers keep exactly one of them visible at a
     * time.
     */
    private RelativeLayout app_main_panel;
    private RelativeLayout app_mode_panel;
    private RelativeLayout app_game_panel;

    private TextView mBestModeScoreView;
    private TextView mScoreView;
    private TextView mWrongCntView;
    private TextView mTimerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Must come before setContentView, because window features cannot be requested once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_bird_eye);

        app_main_panel = (RelativeLayout) findViewById(R.id.app_main_menu);
        app_mode_panel = (RelativeLayout) findViewById(R.id.app_level_menu);
        app_game_panel = (RelativeLayout) findViewById(R.id.app_game_panel);

        // Runs once here and again in gameOver after a new best score has been written.
        Utils.initStats(getBaseContext());
        initializeClickActions();
    }

    private void initializeClickActions() {
        // ========================================================================================
        // Main menu panel
        // ========================================================================================
        Button exit_button = (Button) findViewById(R.id.exit_game);
        // finish alone would only close the activity; System.exit(0) then ends the whole process.
        exit_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                System.exit(0);
            }
        });

        // The stats text is fetched from Utils.getStats on every tap, not cached, so it shows
        // whatever is stored at that moment.
        Button stats_button = (Button) findViewById(R.id.stats);
        stats_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LayoutInflater layoutInflater = (LayoutInflater) getBaseContext()
                        .getSystemService(LAYOUT_INFLATER_SERVICE);
                View popupView = layoutInflater.inflate(R.layout.stats_dialog, null);

                TextView statsMsg = (TextView) popupView.findViewById(R.id.stats_msg);
                statsMsg.setText(Utils.getStats());

                // WRAP_CONTENT sizes the popup to its inflated layout, and showAtLocation centres
                // it with no offset.
                final PopupWindow statsDialogWindow = new PopupWindow(popupView,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                statsDialogWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);

                // The dismiss button lives inside the popup layout, so it is looked up on
                // popupView rather than on the activity.
                Button dialogDismiss = (Button) popupView.findViewById(R.id.dismiss);
                dialogDismiss.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        statsDialogWindow.dismiss();
                    }
                });
            }
        });

        // Same popup pattern as Stats, but with fixed content and no text filled in.
        Button about_button = (Button) findViewById(R.id.about_us);
        about_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LayoutInflater layoutInflater = (LayoutInflater) getBaseContext()
                        .getSystemService(LAYOUT_INFLATER_SERVICE);
                View popupView = layoutInflater.inflate(R.layout.about_dialog, null);

                final PopupWindow aboutUsDialogWindow = new PopupWindow(popupView,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                aboutUsDialogWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);

                Button dialogDismiss = (Button) popupView.findViewById(R.id.dismiss);
                dialogDismiss.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        aboutUsDialogWindow.dismiss();
                    }
                });
            }
        });

        // Same fixed-content popup pattern as About, using the how-to layout.
        Button howTo_button = (Button) findViewById(R.id.instructions);
        howTo_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LayoutInflater layoutInflater = (LayoutInflater) getBaseContext()
                        .getSystemService(LAYOUT_INFLATER_SERVICE);
                View popupView = layoutInflater.inflate(R.layout.howto_dialog, null);

                final PopupWindow howToDialogWindow = new PopupWindow(popupView,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                howToDialogWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);

                Button dialogDismiss = (Button) popupView.findViewById(R.id.dismiss);
                dialogDismiss.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        howToDialogWindow.dismiss();
                    }
                });
            }
        });

        Button play_button = (Button) findViewById(R.id.start_game);
        play_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only the two menu panels swap here; the game panel stays hidden until a mode
                // button calls startGame.
                app_main_panel.setVisibility(View.INVISIBLE);
                app_mode_panel.setVisibility(View.VISIBLE);
                mCurrentPanel = MODE_MENU_PANEL;
            }
        });

        // ========================================================================================
        // Mode menu panel
        // ========================================================================================
        Button back_main_menu_btn = (Button) findViewById(R.id.back_to_main);
        // Does the same as pressing back on the mode menu in onBackPressed.
        back_main_menu_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                app_mode_panel.setVisibility(View.INVISIBLE);
                app_main_panel.setVisibility(View.VISIBLE);
                mCurrentPanel = MAIN_MENU_PANEL;
            }
        });

        Button start_amateur_btn = (Button) findViewById(R.id.start_amateur);
        start_amateur_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // mGameMode must be set before startGame, which reads it for the colour gap, the
                // timer and the stored best score.
                mGameMode = MODE_AMATEUR;
                startGame();
            }
        });

        Button start_pro_btn = (Button) findViewById(R.id.start_pro);
        start_pro_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mGameMode = MODE_PRO;
                startGame();
            }
        });

        Button start_expert_btn = (Button) findViewById(R.id.start_expert);
        start_expert_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mGameMode = MODE_EXPERT;
                startGame();
            }
        });
    }

    /**
     * Rebuilds the grid from scratch for one level, from 1 to MAX_NUM_OF_LEVELS. Each cell's
     * listener captures the level as a final parameter and calls this method again with level + 1,
     * so the level lives in that closure rather than in a field.
     */
    private void initializeGameGrid(final int level) {

        GridLayout game_grid = (GridLayout) findViewById(R.id.game_grid);
        // Drops the previous level's buttons, since each level adds a full new set.
        game_grid.removeAllViews();

        int grid_size = MIN_GRID_SIZE + (level - 1);
        game_grid.setRowCount(grid_size);
        game_grid.setColumnCount(grid_size);

        int grid_cell_cnt = grid_size * grid_size;
        // Math.random() is below 1, so the index falls between 0 and grid_cell_cnt − 1; at level 1
        // it is one of 4 cells.
        final int diffIndex = (int) (grid_cell_cnt * Math.random());

        int redValue, greenValue, blueValue;

        // Base colour: one dominant channel, dimmer with each level
        int rand_col = (int) (Math.random() * 3);
        // The dominant channel drops by 8 per level, from 247 at level 1 to 175 at level 10, while
        // the other two channels stay between 0 and 54.
        switch (rand_col) {
            case 0:
                redValue = 255 - (level * 8);
                greenValue = (int) (Math.random() * 55);
                blueValue = (int) (Math.random() * 55);
                break;
            case 1:
                greenValue = 255 - (level * 8);
                redValue = (int) (Math.random() * 55);
                blueValue = (int) (Math.random() * 55);
                break;
            default:
                blueValue = 255 - (level * 8);
                redValue = (int) (Math.random() * 55);
                greenValue = (int) (Math.random() * 55);
                break;
        }

        // Percentage of the base colour used for the different cell; closer to 100 at higher levels,
        // but below it at the last level too, so one cell always differs
        int colorDiff = 100 - mMaxColorDiff + (level - 1);

        // By the last level colorDiff reaches 95 for Amateur, 97 for Pro and 99 for Expert, so the
        // odd cell differs by only a few percent of each channel.
        for (int i = 0; i < grid_cell_cnt; i++) {

            final Button game_btn = new Button(getBaseContext());

            // Sizes come from the grid's current pixel size. For a 1000 px grid at level 1, each
            // cell is 500 − 4 = 496 px plus a 2 px margin on each side.
            GridLayout.LayoutParams gl = new GridLayout.LayoutParams();

            // Now you need to specify its height and width
            gl.width = (game_grid.getWidth() / grid_size) - GRID_GAP * 2;
            gl.height = (game_grid.getHeight() / grid_size) - GRID_GAP * 2;
            gl.topMargin = GRID_GAP;
            gl.bottomMargin = GRID_GAP;
            gl.leftMargin = GRID_GAP;
            gl.rightMargin = GRID_GAP;

            game_btn.setLayoutParams(gl);

            // Setting button color
            int buttonColor;

            // The different cell scales every channel by colorDiff percent, and integer division
            // truncates. For Amateur (14) at level 1, colorDiff is 86, so a 247 channel becomes
            // 212.
            if (i == diffIndex) {
                // The low channels, at most 54, change by only a few units, so the visible
                // difference comes mostly from the dominant channel.
                buttonColor = Color.rgb(redValue * colorDiff / 100,
                        greenValue * colorDiff / 100, blueValue * colorDiff / 100);
            } else
                buttonColor = Color.rgb(redValue, greenValue, blueValue);

            // mutate() so each cell keeps its own colour instead of sharing one drawable state
            GradientDrawable rectShape = (GradientDrawable) getResources().
                    getDrawable(R.drawable.rectangle).mutate();
            rectShape.setColor(buttonColor);
            game_btn.setBackground(rectShape);

            // onclick handle here
            final int index = i;
            // The anonymous listener can capture only final values, so each cell compares its own
            // copied index with diffIndex.
            game_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Different cell found: add level * BASE_SCORE and load the next level,
                    // otherwise count a wrong attempt
                    if (index == diffIndex) {

                        // Points scale with the level just cleared, so clearing level 3 adds 300.
                        mScore += BASE_SCORE * level;
                        checkHighScore();
                        mScoreView.setText(getString(R.string.score) + " " + mScore);

                        // At level 10 the game ends instead of building level 11; otherwise the
                        // grid is rebuilt, which also removes this button.
                        if (level == MAX_NUM_OF_LEVELS) {
                            gameOver(1);
                        } else
                            initializeGameGrid(level + 1);

                    } else {

                        showToast("WRONG!");

                        mWrongAttempt++;
                        mWrongCntView.setText(getString(R.string.wrong) + " " + mWrongAttempt);

                        // Game over for Wrong attempt
                        // Expert: at the first one
                        // Other modes: at the fifth
                        if (mGameMode == MODE_EXPERT && mWrongAttempt == 1) {
                            gameOver(2);
                        } else if (mWrongAttempt == 5) {
                            // Reaching 5 calls gameOver, which disables every cell, so the count
                            // cannot pass 5 within one game.
                            gameOver(2);
                        }
                    }
                }
            });

            game_grid.addView(game_btn);
        }
    }

    /**
     * runOnUiThread runs the toast at once when already on the UI thread, as it is from click
     * handlers, and posts it otherwise.
     */
    private void showToast(final String toastMsg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), toastMsg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Compares against the best stored for the mode, not against the label. Once the stored best
     * is passed, the label is rewritten on every correct tap, and the flag stays set for the rest
     * of the game.
     */
    private void checkHighScore() {
        int topScore = Utils.getTopScore(mGameMode);
        if (topScore < mScore) {
            mBestModeScoreView.setText(getString(R.string.best_mode_score) + " " + mScore);
            mIsBestScoreUpdated = true;
        }
    }

    /**
     * reason 1 means all levels were cleared and reason 2 means the wrong-attempt limit was reached.
     * Any other value is treated as time up, which comes from the timer's own onFinish, so there
     * is nothing left to cancel.
     */
    private void gameOver(int reason) {
        String msg;

        switch (reason) {
            case 1:
                // The null check covers the case where no timer has been created yet, as in an
                // Amateur game played before any Pro or Expert game.
                if (myCountdownTimer != null) {
                    myCountdownTimer.cancel();
                }
                msg = "Congratulations ! You finished all levels." +
                        "\n\nYour Score : " + mScore;
                // Expert gets no hint, since there is no harder mode.
                if (mGameMode != MODE_EXPERT) {
                    msg += "\n\nTry playing harder mode(s) :)";
                }
                break;
            case 2:
                if (myCountdownTimer != null) {
                    myCountdownTimer.cancel();
                }
                msg = "GAME OVER !" + "\n\nWrong attempt limit reached." +
                        "\n\nYour Score : " + mScore;
                break;
            default:
                msg = "OOPS ! Time Up!" + "\n\nYour Score : " + mScore;
                break;
        }

        // Only a beaten best is written. The initStats call that follows is the same one onCreate
        // makes, run again after the write.
        if (mIsBestScoreUpdated) {
            Utils.updateStats(mGameMode, mScore);
            Utils.initStats(getBaseContext());
        }

        // The popup does not block the grid behind it, so its cells stay in view but take no
        // more taps: the game, its score and its stored best end here.
        GridLayout game_grid = (GridLayout) findViewById(R.id.game_grid);
        for (int i = 0; i < game_grid.getChildCount(); i++) {
            game_grid.getChildAt(i).setEnabled(false);
        }

        LayoutInflater layoutInflater = (LayoutInflater) getBaseContext()
                .getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.game_over_dialog, null);

        TextView dialogMsg = (TextView) popupView.findViewById(R.id.game_over_msg);
        dialogMsg.setText(msg);

        // Same centred WRAP_CONTENT popup as the menu dialogs, with the result message filled in.
        final PopupWindow gameOverDialogWindow = new PopupWindow(popupView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        gameOverDialogWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);

        Button dialogDismiss = (Button) popupView.findViewById(R.id.dismiss);
        dialogDismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing the result returns straight to the main menu, not to the mode menu, and
                // mCurrentPanel follows so that back then exits.
                gameOverDialogWindow.dismiss();

                app_main_panel.setVisibility(View.VISIBLE);
                app_game_panel.setVisibility(View.INVISIBLE);
                mCurrentPanel = MAIN_MENU_PANEL;
            }
        });
    }

    /**
     * Resets the per-game state before building level 1. The view lookups are repeated on every
     * start and kept in fields that the grid handlers and the timer update.
     */
    private void startGame() {

        app_game_panel.setVisibility(View.VISIBLE);
        app_mode_panel.setVisibility(View.INVISIBLE);

        mCurrentPanel = GAME_GRID_PANEL;
        mWrongAttempt = 0;
        mScore = 0;
        mIsBestScoreUpdated = false;

        TextView currentModeView = (TextView) findViewById(R.id.current_mode);
        mBestModeScoreView = (TextView) findViewById(R.id.best_mode_score);
        mScoreView = (TextView) findViewById(R.id.score);
        mWrongCntView = (TextView) findViewById(R.id.wrong_count);
        mTimerView = (TextView) findViewById(R.id.timer);

        mScoreView.setText(getString(R.string.score) + " " + mScore);
        mWrongCntView.setText(getString(R.string.wrong) + " " + mWrongAttempt);
        mBestModeScoreView.setText(getString(R.string.best_mode_score) + " "
                + Utils.getTopScore(mGameMode));

        // Any mode value other than Amateur or Pro gets the Expert settings.
        switch (mGameMode) {
            case MODE_AMATEUR:
                mMaxColorDiff = 14;
                mTimerView.setText(getString(R.string.timer) + " unlimited");
                currentModeView.setText(getString(R.string.current_mode) + " " + getString(R.string.amateur));
                break;
            case MODE_PRO:
                mMaxColorDiff = 12;
                mTimerView.setText(getString(R.string.timer) + " 30 sec");
                currentModeView.setText(getString(R.string.current_mode) + " " + getString(R.string.pro));
                // The timer starts before the first grid is built, so grid setup time counts
                // against the 30 seconds.
                startTimer();
                break;
            default:
                mMaxColorDiff = 10;
                mTimerView.setText(getString(R.string.timer) + " 30 sec");
                currentModeView.setText(getString(R.string.current_mode) + " " + getString(R.string.expert));
                startTimer();
                break;
        }

        initializeGameGrid(1);
    }

    private void startTimer() {

        // Runs 30000 ms in total with a tick every 1000 ms. onTick shows whole seconds left,
        // truncated, so 29999 ms reads as 29 sec.
        myCountdownTimer = new CountDownTimer(30000, 1000) {

            public void onTick(long millisUntilFinished) {
                mTimerView.setText(getString(R.string.timer) + " " + millisUntilFinished / 1000 + " sec");
            }

            public void onFinish() {
                gameOver(3);
            }
        }.start();
    }

    /**
     * Adds nothing beyond the base implementation.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onBackPressed() {

        // Back follows the panel stack: from the grid to the mode menu, from the mode menu to the
        // main menu, and from the main menu out of the app.
        switch (mCurrentPanel) {
            case MAIN_MENU_PANEL:
                finish();
                System.exit(0);
                break;
            case MODE_MENU_PANEL:
                app_mode_panel.setVisibility(View.INVISIBLE);
                app_main_panel.setVisibility(View.VISIBLE);
                mCurrentPanel = MAIN_MENU_PANEL;
                break;
            case GAME_GRID_PANEL:
                // Leaving the grid with back cancels the timer but does not call gameOver, so the
                // score is dropped and no best score is stored. The old buttons remain until the
                // next startGame builds a new grid.
                if (myCountdownTimer != null) {
                    myCountdownTimer.cancel();
                }
                app_mode_panel.setVisibility(View.VISIBLE);
                app_game_panel.setVisibility(View.INVISIBLE);
                mCurrentPanel = MODE_MENU_PANEL;
                break;
            // An unknown panel value exits, as the main menu does.
            default:
                finish();
                System.exit(0);
                break;
        }
    }
}
