package com.lanrador.tallyho;

import com.lanrador.choicescript.ChoiceScriptActivity;

/** The game's screen, where the app starts. */
public class TallyHoActivity extends ChoiceScriptActivity {
}
