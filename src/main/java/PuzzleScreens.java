/*
 * Runs the screens of a puzzle game, all through static fields on GameState: an arithmetic puzzle,
 * a lane map choice, a memory pairs game, the results sequence, statistics and graph pages,
 * settings and in-game menus, name and date entry, and the start of a quiz round. The arithmetic
 * puzzle keeps its expression in GameState.terms as strings: numbers are non-negative, operators
 * are codes -1..-4, bracket markers are -5 and -6, and the result sign is -7. newPuzzle grows that
 * list through addTerm, renders it to text, runs toRpn to fill the shared outputQueue and then
 * evaluateRpn to get the solution. updatePuzzle later rebuilds the text from the player's picks
 * and scores it through the same two calls. Most update methods first react to the layoutChanged
 * and needsSetup flags, then step a per-screen phase value once per frame.
 */
import java.util.Calendar;
import java.util.Stack;
import java.util.TimeZone;
import java.util.Vector;

public final class PuzzleScreens extends GameState
{
    
    /**
     * Consumes GameState.outputQueue from the front and evaluates it with a value stack. Numbers
     * are pushed; each operator pops the right operand, then the left, and pushes the result. The
     * last value left on the stack is returned. Example: queue 3 4 2 * + pushes 3, 4 and 2, then
     * '*' leaves 8 and '+' leaves 11. The queue is empty afterwards, so toRpn must fill it again
     * before the next call.
     */
    private static int evaluateRpn()
    {
      Token tok = null;
      Stack st = new Stack();
      while(!GameState.outputQueue.isEmpty())
      {
         int left=0, right=0;
         // Tokens are read in the order toRpn queued them, so taking element 0 and then removing
         // it keeps postfix order.
         tok = (Token)GameState.outputQueue.elementAt(0);
         GameState.outputQueue.removeElementAt(0);
         
         if(tok.isOperator == false)
         {
             st.push(tok);
         } 
         else 
         {
            // The right operand is popped first because it was pushed last, so "7 2 -" gives left
            // 7, right 2 and a result of 5, not -5.
            Token v = (Token)st.pop();
            right = v.value;
            v = (Token)st.pop();
            left = v.value;
            // The result goes back on the stack as a fresh token; only its value field is read
            // later, so its isOperator flag is never consulted.
            v = new Token();
            v.isOperator = true;
            switch(tok.op)
            {
                case '+' : v.value=left + right; break;
                case '-' : v.value=left - right; break;
                case '*' : v.value=left * right; break;
                // Java int division truncates toward zero, so 7/2 gives 3 and -7/2 gives -3; a
                // zero right operand throws ArithmeticException.
                case '/' : v.value=left / right; break;
            }
            st.push(v);
         }
      }
      // With a well-formed queue exactly one value remains, and that value is the result of the
      // whole expression.
      return ((Token)st.pop()).value;
    }

    /**
     * Converts an infix string of digits, + - * / and brackets into postfix with the shunting-yard
     * method. It leaves the token list in GameState.outputQueue for evaluateRpn and returns the
     * same postfix as a string with no separators. Example: "2+3*4" queues 2 3 4 * + and returns
     * "234*+". Callers shown here ignore the returned string and only use the queue.
     */
    private static String toRpn( String expr )
    {
        char[] chars;
        int i;
        int k;
        Token t;

  
        // Both shared containers are cleared first, so tokens left over from an earlier conversion
        // cannot leak into this one.
        GameState.operatorStack.removeAllElements();
        GameState.outputQueue.removeAllElements();
  
        chars = expr.toCharArray();
        
        StringBuffer sb = new StringBuffer();
        
        for(i=0;i<chars.length;i++)
        {
            t = new Token();
            // Every token starts as a non-operator with priority 1, and each case below overrides
            // what it needs.
            t.priority = 1;
            t.isOperator = false;
            switch(chars[i])
            {
                case '(':
                    // '(' is stacked as an operator token with op '(', which pushOperator and the
                    // ')' case treat as a barrier.
                    t.isOperator = true;
                    t.op = '(';
                    GameState.operatorStack.push(t);
                   break;

                case ')':
                    // k records whether a matching '(' was found; it stays 0 if the stack runs out
                    // first.
                    k = 0;
                    while(!GameState.operatorStack.isEmpty())
                    {
                        t = (Token)GameState.operatorStack.peek();
                        // Operators above the '(' are moved to the output in stack order, so (2+3)
                        // emits 2 3 + before anything outside the bracket.
                        if(t.isOperator == true && t.op != '(' )
                        {
                            GameState.outputQueue.addElement(t);
                            GameState.operatorStack.pop();
                            sb.append(t.op);
                        }
                        else if( t.isOperator == true )
                        {
                            // The '(' itself is dropped and never reaches the output; the break
                            // stops after the innermost matching bracket.
                            GameState.operatorStack.pop();
                            k = 1;
                            break;
                        }
                    }
                    // An unmatched ')' leaves k at 0 and ends the conversion with a
                    // RuntimeException.
                    if( k == 0 )
                        throw(new RuntimeException());
                    break;

                case '+':
                    // '+' and '-' share priority 1, below '*' and '/' at priority 2, and
                    // pushOperator relies on these values for precedence.
                    t.priority = 1; t.isOperator = true; t.op ='+';
                    pushOperator(sb,t);
                    break;

                case '-':
                    t.priority=1; t.isOperator = true; t.op ='-';
                    pushOperator(sb,t);
                    break;

                case '*':
                    t.priority=2; t.isOperator = true; t.op ='*';
                    pushOperator(sb,t);
                    break;

                case '/':
                    t.priority=2; t.isOperator = true; t.op ='/';
                    pushOperator(sb,t);
                    break;

                default:
                    // Any other character must start a run of decimal digits. A space, a letter or
                    // a sign with no digit after it leaves k equal to i and throws "wrong input.".
                    k = i;
                    while(k < chars.length && 
                          chars[k] >= '0' && chars[k] <= '9')
                            k++;
                    if( k == i )
                        throw( new RuntimeException("wrong input."));
                    // The whole digit run becomes one number token, so "12" is twelve, not 1 and
                    // 2; a run beyond the int range makes parseInt throw NumberFormatException.
                    t.isOperator = false; t.value = Integer.parseInt(new String(chars,i,k-i));
                    sb.append(t.value);
                    GameState.outputQueue.addElement(t);
                    // i is set to the last digit, so the loop's i++ moves to the first character
                    // after the number.
                    i = k-1; // adjust index.
                    break;
            }
        }
		
        // After the scan, the operators still stacked are moved to the output from the top down,
        // which puts the higher-priority, later ones first.
        while(!GameState.operatorStack.isEmpty())
        {
            t = (Token)GameState.operatorStack.pop();
            GameState.outputQueue.addElement(t);
            sb.append(t.op);
        }	
		
        return sb.toString();
    }
    
    /**
     * Moves stacked operators to the output while they bind at least as tightly as t, stopping at
     * a '(' barrier or a weaker operator, and then stacks t. Example: with '*' on the stack, a new
     * '-' sends '*' to the output first. With '+' on the stack, a new '*' is stacked on top of it.
     * The >= test makes equal priorities left-associative, so 8-3-2 becomes 8 3 - 2 - and gives 3.
     */
    private static void pushOperator(StringBuffer sb, Token t)
    {
        while(!GameState.operatorStack.isEmpty())
        {
            Token top = (Token)GameState.operatorStack.peek();
            if(top.op != '(' && top.priority>=t.priority)
            {
                GameState.outputQueue.addElement(top);
                GameState.operatorStack.pop();
                sb.append(top.op);
            }
            else break;
        }
        GameState.operatorStack.push(t);
    }
    
    /**
     * Replaces one number in termListVector with a two-operand term "x op y", optionally wrapped
     * in -5/-6 bracket markers. Each call adds one number and one operator code to the list. The
     * operator code comes from a random draw, then from level and mode rules, and then, in longer
     * puzzles, from the neighbouring operator. The operands are chosen so that some codes keep a
     * link to the replaced value.
     */
    private static void addTerm(Vector termListVector, boolean isLastTerm)
    {
        int idx = 0;
        int replacedValue = 0;
        int opCode = 0;
        int size= termListVector.size();
        // The scan starts at a random position; the list must hold at least one non-negative
        // entry, or the search below never ends.
        idx = Rng.randomInt(0,size-1);

        // start at the next plain number
        while( (replacedValue = Integer.parseInt((String)termListVector.elementAt(idx))) < 0 )
        {
            // The index wraps with the modulo, so a start near the end continues from the front
            // until a number is found.
            idx = (idx + 1 )%size;
    	}
    	
    	int x = 0;
        int y = 0;

 		// opCode selects the operator code, 1..4. Code 4 is only allowed when adding the last term.
 		opCode = Rng.randomInt(1, isLastTerm ? 4 : 3);

 		
 		// The later rules override the earlier ones, so the last matching condition decides opCode.
 		if(GameState.level<=10) opCode = Rng.randomInt(1,2);
 		// In pick-numbers mode below level 33, the code is drawn from 1 and 2 only.
 		if(GameState.pickNumbers && GameState.level<33) opCode = Rng.randomInt(1,2);
 		// A comparison puzzle below level 33 uses codes 1 or 3 for compareMode 1 and 2 or 4 for
 		// compareMode -1, chosen by whether Rng.randomInt(0,100) falls below 50.
 		if(GameState.compareMode == 1 && GameState.level<33) opCode = Rng.randomInt(0,100) < 50 ? 1 : 3;
 		if(GameState.compareMode == -1 && GameState.level<33) opCode = Rng.randomInt(0,100) < 50 ? 2 : 4;
 		
 		
 		// With three or more terms below level 40, the new term reuses the operator just before
 		// idx, or 1 or 2 when idx is 0 or follows an open-bracket marker (-5).
 		if(GameState.termCount >=3 && GameState.level<40)
 	    {
 			// The entry before a chosen number is an operator code or the "-5" open marker, so
 			// negating it gives an operator code 1..4 for the new term.
 			opCode = (idx > 0 && !"-5".equals(termListVector.elementAt(idx-1))) ? -Integer.parseInt((String)termListVector.elementAt(idx-1)) : ( Rng.randomInt(0,100) < 50 ? 1 : 2 );
 	    }
 	
 		// add terms
 		if(opCode == 3) 
 		{ 
			// Code 3 operands are independent of the replaced value: 1..8 each below level 33,
			// otherwise 1..maxOperand.
			if(GameState.level<33)
			{
 			y = Rng.randomInt(1,8); 
 			x = Rng.randomInt(1,8); 
			}
			else
			{
 			y = Rng.randomInt(1,GameState.maxOperand); 
 			x = Rng.randomInt(1,GameState.maxOperand); 
			}
 		}
 	    if(opCode == 4) 
 	    {
			if(GameState.level<33)
			{
 	    	// Below level 33, x is y times a factor from 1 to 5, so x is an exact multiple of y;
 	    	// for example y 6 and factor 3 give x 18.
 	    	int factor = Rng.randomInt(1,5); 
 	    	y = Rng.randomInt(1,8); 
 	    	x = y * factor; 	 
			}
			else
			{
 	    	// From level 33 on, x is y times the replaced number, so x taken y times back
 	    	// reproduces it: replaced 6 and y 4 give x 24.
 	    	y = Rng.randomInt(1,GameState.maxOperand); 
 	    	x = y * replacedValue; 	    
			}
 	    }
 	    
 	    
 	   	// Code 1 draws both operands freshly from 1..maxOperand and discards the replaced number.
 	   	if(opCode == 1)
		{
 			x = Rng.randomInt(1,GameState.maxOperand); 
 			y = Rng.randomInt(1,GameState.maxOperand); 
		}
 		 					
 	    // For code 2, the replaced value stays on the left: "replacedValue op y".
 	    if(opCode == 2) 
 	    {
 	    	y = Rng.randomInt(1,GameState.maxOperand);
 	    	x = replacedValue;
 	    }
 	    // bracket the new term when its operator binds weaker than a neighbouring one
 	    boolean addBrackets = false;
 	    
 	    // Brackets are considered only below level 66; from level 66 on, addBrackets stays false
 	    // and new terms are inserted bare.
 	    if(GameState.level<66)
 	    {
 	        if(idx>0) 
 	        { 
 	            // A code is negated back to a positive index. If the left neighbour is the "-5"
 	            // open marker, neighbourCode is 5 and the table entry at 11 is read.
 	            int neighbourCode = -Integer.parseInt((String)termListVector.elementAt(idx-1)); 
 	            // operatorTable holds pairs: (code<<1) is the symbol and (code<<1)+1 is compared
 	            // here as a priority. For opCode = 2, entries 5 and the neighbour's (neighbourCode<<1)+1 are
 	            // compared.
 	            if(GameState.operatorTable[(opCode<<1)+1] < GameState.operatorTable[(neighbourCode<<1)+1]) addBrackets = true; 
 	        }
 	        // The right-neighbour check needs an element after idx; the last number in the list
 	        // has none.
 	        if(idx<termListVector.size()-1)
 	        { 
 	            // The entry after a number is an operator code or the "-6" close marker, read here
 	            // the same way as the left neighbour.
 	            int neighbourCode = -Integer.parseInt((String)termListVector.elementAt(idx+1)); 
 	            if(GameState.operatorTable[(opCode<<1)+1] < GameState.operatorTable[(neighbourCode<<1)+1]) addBrackets = true; 
 	        }
 	    }
 	    
 		// The chosen number is removed, and the new pieces are inserted at the same position. Each
 		// insertElementAt post-increments idx, so later pieces land after earlier ones.
 		termListVector.removeElementAt(idx);
 		if(addBrackets ) termListVector.insertElementAt("-5", idx++); // open term
        // Example: list ["12"], idx 0, opCode 2 and y 5 without brackets become ["12","-2","5"].
        // With brackets the result is ["-5","12","-2","5","-6"].
        termListVector.insertElementAt(""+x,idx++);
        termListVector.insertElementAt("-"+opCode,idx++);
        termListVector.insertElementAt(""+y,idx++); 	
 		// The closing marker uses idx without incrementing, since nothing is inserted after it.
 		if(addBrackets) termListVector.insertElementAt("-6", idx); // close term
    }
    
    
    
    /**
     * Builds a new puzzle for puzzleLevel. It fills GameState.terms, computes GameState.solution, and
     * prepares the options for either the pick-numbers mode or the pick-operators mode.
     */
    public static void newPuzzle( int puzzleLevel )
    {
		// {0} min operand, {1} max operand, {2} number of terms,
        // {3} chance of picking numbers, {4} chance of a comparison result
    	int[][] rows = (int[][])GameState.levelData[21]; 
        // puzzleLevel indexes config table 21 directly, so it must be a valid row index.
        int[] row = rows[puzzleLevel];
		
    	// maxOperand is drawn once per puzzle from the row's own min..max range, and every addTerm
    	// call for this puzzle uses it.
    	GameState.maxOperand = Rng.randomInt(row[0], row[1]);
        // termCount is the number of operands the finished expression holds.
        GameState.termCount = row[2];
        // Rng.randomInt(0,100) is compared with <=, so a value of 100 in column 3 or column 4 always
        // passes.
        GameState.pickNumbers = Rng.randomInt(0,100) <= row[3];
        // Comparison puzzles exist only in pick-numbers mode, since useComparison also needs
        // pickNumbers.
        boolean useComparison = GameState.pickNumbers && Rng.randomInt(0,100) <= row[4]; 
        GameState.compareMode = 0;
        // compareMode is -1 or 1 for a comparison puzzle and stays 0 for an exact-answer puzzle.
        if(useComparison) GameState.compareMode = Rng.randomInt(0,100) < 50 ? -1 : 1;
        int initialValueRange = 100;
        int initialValue = Rng.randomInt(1,initialValueRange);
        // Below level 33 the first draw is discarded and the seed number is redrawn from 1..30.
        if(GameState.level<33) initialValue = Rng.randomInt(1,30);
        GameState.terms = new Vector();
        // termListVector is the same Vector object as GameState.terms, so addTerm's edits show up
        // in the shared term list.
        Vector termListVector = GameState.terms;
        termListVector.addElement(""+initialValue);
        // Each call swaps one number for two numbers and one operator, so termCount-1 calls leave
        // termCount numbers and termCount-1 operator codes. Those counts size inputValues below.
        for(int i=0; i<GameState.termCount-1; i++)
        {
            // isLastTerm is true for the final call only, the one call whose first draw in addTerm
            // ranges up to code 4.
            boolean isLastTerm = (i==GameState.termCount-2);
            addTerm(termListVector, isLastTerm);
        }
 
        GameState.expressionText="";
        // Numbers are written as decimal text and negative codes as the symbol at
        // operatorTable[code*2]. Example: ["3","-1","4"] becomes "3", then the code-1 symbol, then
        // "4".
        for(int i=0; i<termListVector.size(); i++) 
        {
            int term = Integer.parseInt((String)termListVector.elementAt(i));
            if(term<0) GameState.expressionText += GameState.operatorTable[-term<<1];
            else    GameState.expressionText += term;
        }

        // check, solve, create options
        int res = 0;
        // The postfix string is not used; only the filled outputQueue matters to evaluateRpn.
        toRpn(GameState.expressionText);
        // The result marker is appended after expressionText is built, so it is never parsed as
        // part of the expression.
        termListVector.addElement("-7"); // result sign
        // The solution becomes the last entry of terms, which is where drawExpression and the
        // input loop in updatePuzzle expect it.
        termListVector.addElement(""+(GameState.solution = res = evaluateRpn()));

        // --- comparison target ---
        if(useComparison)
        {
            // The offset is drawn between 0 and about a tenth of the solution's magnitude: a
            // solution of 47 gives 470/100 = 4. Small solutions give 0, which is raised to 1 on
            // the next line.
            int targetOffset = Rng.randomInt(0,Math.abs((res*10)/100));
            if(targetOffset==0) targetOffset=1;
            // For compareMode -1 the target sits above the solution and for compareMode 1 below
            // it, so the solution itself satisfies the check in updatePuzzle.
            if( GameState.compareMode == -1 ) GameState.compareTarget = res + targetOffset;
            else                  GameState.compareTarget = res - targetOffset;
        }
        
        
        if(GameState.pickNumbers)
        {
            // The player picks one number per operand, so inputValues has termCount slots, and
            // usedOptions records which option filled each slot.
            GameState.inputValues = (new int[GameState.termCount]);
            GameState.inputIndex=0;
            GameState.optionCount=4;
            GameState.optionValues=(new int[4]);
            GameState.usedOptions = (new int[4]);
			int k=0;
            for(int i=0; i<4; i++)
            { 
            	// Options are stored negated. All four slots first get decoys from 1..100, and
            	// then the real operands overwrite the front slots.
            	GameState.optionValues[i] = -Rng.randomInt(1,100);
            }
            // The operand numbers before the -7 marker are copied in order. At most four fit in
            // optionValues, so this path needs termCount of four or less.
            for(int i=0; i<GameState.terms.size();i++)
            {
              int term = Integer.parseInt((String)GameState.terms.elementAt(i));
              if( term == -7 ) break;
              if( term <= 0 ) continue;
              GameState.optionValues[k++] = -term;
            }
            // Four random swaps shuffle the options; a draw with r1 equal to r2 leaves the order
            // unchanged for that round.
            for(int i=0; i<4; i++) // swap the terms 
            {
              int r1 = Rng.randomInt(0,3);
              int r2 = Rng.randomInt(0,3);
              if(r1!=r2) { int temp = GameState.optionValues[r1]; GameState.optionValues[r1]=GameState.optionValues[r2]; GameState.optionValues[r2]=temp; }
            }
            GameState.optionOffset = 0;
            GameState.selectedOption = GameScreens.initialSlot(GameState.optionCount);
         }
         else
         {
            // In operator mode one pick is made per operator, so termCount-1 slots. Options 0..3
            // are stored as codes 1..4 when picked.
            GameState.inputValues = (new int[GameState.termCount-1]);
            GameState.inputIndex=0;
            GameState.optionValues=(new int[]{0,1,2,3});
            GameState.optionCount=4;
            GameState.optionOffset = 0;
            GameState.selectedOption = GameScreens.initialSlot(GameState.optionCount);
         }
         // The puzzle display restarts: phase 0 is the fade-in that updatePuzzle runs, and it
         // begins from alpha 0.
         GameState.slideY = 275;
         GameState.fadeAlpha = 0;
         GameState.phase = 0;
         GameState.expressionOffsetX = 0;
    }
    
    /**
     * Runs one frame of the arithmetic puzzle. Phase 0 fades the content in, phase 1 takes the
     * player's picks and scores a complete entry, and phase 2 waits on timer 0 before switching to
     * screen 11. A time-out switches to screen 12 from any phase.
     */
    public static void updatePuzzle()
    {
        if(GameState.layoutChanged) { GameState.layoutPuzzleButtons(); }
        if(GameState.needsSetup)
        {
           GameScreens.updateLevelValue();
           PuzzleScreens.newPuzzle( GameState.level );
           // Below level 20 a puzzle with a negative solution is thrown away and rebuilt, so those
           // levels only get non-negative answers.
           while( GameState.solution<0 && GameState.level<20) 
           {
              PuzzleScreens.newPuzzle( GameState.level );
           }
           GameState.layoutPuzzleButtons();
           GameState.needsSetup = false;
        }
        if(GameState.phase==0)
        {
            // Alpha rises by 15 per visible frame, so 17 frames take it from 0 to 255 and start
            // phase 1.
            if(GameState.contentVisible) GameState.fadeAlpha += 15;
            if(GameState.fadeAlpha >= 255) 
            {
                GameState.fadeAlpha = 255;
                GameState.phase=1;
                GameState.phaseTime = 0;
            }
        }
        if(GameState.phase==1)
        {
            GameScreens.updateSelector();
            GameState.updateOptions();     
            // result is cleared every input frame, so the loss check at the end of this phase only
            // fires on the frame a wrong entry is completed.
            GameState.result = 0;
            GameScreens.accumulateTime();
            // Confirmation comes from key code 1040 or from a released touch on an option button,
            // whose ids are below 201.
            if(GameState.isKeyPressed(1040) || (GameState.touchReleased && GameState.touchedButton!=null && GameState.touchedButton.id < 201) ) 
            {
                GameState.touchReleased = false;
                GameState.touchedButton = null;
                if(GameState.pickNumbers)
                {
                   boolean wasUsedBefore = false;
                   // An option already placed in this entry is ignored. Only slots below
                   // inputIndex are checked, so an option freed by the undo below can be picked
                   // again.
                   for(int i=0; i<GameState.inputIndex; i++) { if(GameState.usedOptions[i]==GameState.selectedOption) wasUsedBefore=true; }
                   // The stored option is negated back to the positive operand value.
                   if(!wasUsedBefore) { GameState.inputValues[GameState.inputIndex]=-GameState.optionValues[GameState.selectedOption]; GameState.usedOptions[GameState.inputIndex]=GameState.selectedOption; GameState.inputIndex++; }
                }
                else
                {
                   // Option index 0..3 is stored as operator code 1..4, the same numbering addTerm
                   // uses in the term list.
                   GameState.inputValues[GameState.inputIndex]=(GameState.selectedOption)+1; 
                   GameState.inputIndex++;
                }
                if(GameState.inputIndex>=GameState.inputValues.length) // solution input complete
                { 
                   // chain and check solution
                   String expr=""; 
                   int i=0, term;
                   // The expression is rebuilt from terms up to the -7 marker. Operators and
                   // brackets come from terms, and numbers are taken from inputValues in order; in
                   // operator mode, each operator code -1..-4 is replaced by the next picked code.
                   for(int k = 0; k < GameState.terms.size(); k++)
                   {
                       term=Integer.parseInt((String)GameState.terms.elementAt(k)); if(term==-7) break;
                       if(GameState.pickNumbers) // numbers are picked, operators are fixed
                       {            
                           // The bracket markers -5 and -6 also go through operatorTable here, so
                           // their symbols become part of the text that toRpn parses.
                           if(term<0) expr+= GameState.operatorTable[-term<<1];
                           else    expr+= GameState.inputValues[i++];
                       }
                       else // operators are picked
                       {
                           if(term<0)
                           {
                              if(term>=-4 && term<=-1)
                              {
                                  int picked = GameState.inputValues[i++];
                                  expr+= GameState.operatorTable[picked<<1];
                              }
                              else expr+= GameState.operatorTable[-term<<1];
                           }
                           else expr+= term;
                       }
                   }
                   // toRpn refills outputQueue from the player's text, and evaluateRpn consumes
                   // it, as in newPuzzle.
                   toRpn(expr); 
                   int res = evaluateRpn();
                   // With compareMode 0 the entry must equal the solution exactly. With -1 it must
                   // stay below compareTarget, and with 1 above it. Example: solution 20 and
                   // target 22 under -1 accept an entry worth 21 and reject one worth 23.
                   GameState.result = ((GameState.compareMode==0) ? GameState.solution==res : (GameState.compareMode==-1) ? GameState.compareTarget>res : GameState.compareTarget<res) ? 1 : -1;
                   // result=1 is ONLY for win - result=-1 is ONLY for loss.
               
                   if(GameState.result==1) { GameState.resetTimer(); GameState.startTimer(0,1000); GameState.phase=2; }
                   // The feedback countdown is set for both a win and a loss.
                   GameState.feedbackTimer = 30;
                }
            }
            // Key code 131072 or button 202 undoes the last pick; the index stops at 0, and the
            // freed slot is cleared to 0.
            if(GameState.isKeyPressed(131072) || (GameState.touchedButton!=null && GameState.touchedButton.id == 202)) 
            { 
                GameState.touchedButton=null;
                GameState.inputIndex--;
                if(GameState.inputIndex<0) GameState.inputIndex=0;
                GameState.inputValues[GameState.inputIndex]=0;
            }
            // A loss moves to phase 2 with the same one-second timer that a win starts.
            if(GameState.result == -1) { GameState.phase=2; GameState.resetTimer(); GameState.startTimer(0,1000); }
        }
        // Screen 11 is entered once timer 0 has run out.
        if(GameState.phase==2) { GameState.updateTimer(); if(GameState.isTimerDone(0)){ GameState.setScreen(11); } }
    
        // The time check runs every frame regardless of phase.
        if(GameScreens.checkTimeUp()) { GameState.setScreen(12); }
    }


      /**
       * Draws the term list centred in a 240-pixel-wide band, with an extra 100 pixels of vertical
       * offset and style bit 1 on the second screen. The first loop adds up widths to find the
       * start x, and the second loop draws, advancing x by the same amounts. Returns true when the
       * row was too wide and the result part was left out.
       */
      public static boolean drawExpression(boolean secondScreen)
      {
          final int ADD = secondScreen?100:0;
          final int STYLE = secondScreen?1:0;
          boolean truncated = false;
          // Sprite 19 follows the puzzle fade while the row is drawn and is set back to full alpha
          // at the end.
          GameState.sprites[19].alpha = GameState.fadeAlpha;
          GameState.fillBox(GameState.graphics, 0,108+ADD,240,40, 0xFFFEC6D6);
          GameState.fillBlended(GameState.graphics, -1,107+ADD,242,42,2146529457);
          int stringLen = 0;
          int resultOffset = 0;

          // Width pass: operators count 20, brackets 5, and numbers 32 in pick-numbers mode or
          // their measured text width otherwise, with 4 pixels between entries.
          for(int i=0; i<GameState.terms.size(); i++)
          {
              String termText;
              int term=Integer.parseInt((termText=(String)GameState.terms.elementAt(i)));
              // resultOffset keeps the width up to the result sign, so the row can be cut there.
              if(term==-7) resultOffset = stringLen;    

              // The last entry is the solution and may be negative, so the i check keeps a
              // negative result from being sized as an operator.
              if(term<0 && i!=GameState.terms.size()-1) { stringLen+=(term==-5 || term==-6) ? 5 : 20; } // operator
              else
              {
                  if(GameState.pickNumbers) stringLen+=32;
                  else stringLen+=GameState.measureText(termText,20496);
              }
              stringLen+=4;
          }
                  
          // The gap after the last entry is removed, so only gaps between entries remain.
          stringLen -=4;
          // too wide: the result part is left out
          if(stringLen > 220) { stringLen = resultOffset; truncated = true; } 
          
          // Example: a width of 180 gives x = 30 before expressionOffsetX is added.
          int x = ((240-stringLen)>>1)+GameState.expressionOffsetX;
          int operatorSlot = 0;
          int numberSlot = 0;
          int y = 120+ADD;

          for(int i=0; i<GameState.terms.size(); i++)
          {
                    String termText;
		    int term=Integer.parseInt((termText=(String)GameState.terms.elementAt(i)));
                    // When the row was cut, drawing stops at the result sign, matching the width
                    // measured up to resultOffset.
                    if(term==-7 && truncated) break; // 7 - result

                    if(term<0 && i!=GameState.terms.size()-1)
                    {
                        // The codes -5, -6 and -7 are handled in the else branch below; only
                        // operator codes reach this part.
                        if(term!=-5 && term!=-6 && term!=-7)
                        {
                            termText=""+GameState.operatorTable[-term<<1];
                            // Only the first screen in operator mode shows editable slots; the
                            // second screen and pick-numbers mode show the fixed operators.
                            if(!GameState.pickNumbers && !secondScreen)
                            { 
                                // Editable operator slots are drawn from the player's input. The
                                // operatorSlot counter walks inputValues in step with the operator
                                // positions, and the highlighted slot is the one at inputIndex.
                                GameState.fillBlended(GameState.graphics, x,y-(4),20,24,(operatorSlot == GameState.inputIndex) ? 2147418112 : 2146537922);
                                // An unfilled slot holds 0, so the entry at operatorTable[0] is
                                // drawn for it.
                                int picked = GameState.inputValues[operatorSlot];
                                String symbol = ""+GameState.operatorTable[picked<<1]; 
                                // Code 4 is drawn as "#", both in the editable slot and in the
                                // fixed operator branch below.
                                if(picked==4) symbol="#";
                                GameState.drawText(symbol, x+10,y,0x5010|STYLE,0); operatorSlot++;
                                x+=20;
                            }
                            else
                            {
                                if(term==-4) termText="#";
                                GameState.drawText(termText, x+10,y,0x5010|STYLE,0); x+=20;
                            }
                        }
                        else // 5 - open term, 6 - closing term, 7 - result sign
                        {
                            termText=""+GameState.operatorTable[-term<<1];
                            // A comparison puzzle shows "<" or ">" in place of the result sign,
                            // depending on compareMode.
                            if(GameState.compareMode != 0 && term==-7) termText = GameState.compareMode == -1 ? "<" : ">";
                            GameState.drawText(termText, x,y,0x5000|STYLE,0);
                            if(term==-7) x+=20; else x+=5;
                        }
                    }
                    else
                    {
                        // numberSlot is advanced for every number entry, including the result, so it
                        // matches inputValues only while the numbers come before the result.
                        if(!secondScreen && GameState.pickNumbers && i!=GameState.terms.size()-1)
                        { 
                            // The slot at inputIndex, the next one to fill, gets a different blend
                            // colour from the others.
                            GameState.fillBlended(GameState.graphics, x,y-(4),32,24,(numberSlot == GameState.inputIndex) ? 2147418112 : 2146537922);
                            // A slot still holding 0 is left empty instead of showing a 0.
                            if((term=GameState.inputValues[numberSlot])>0) { termText=""+term; GameState.drawText(termText,x+16,y,0x5010|STYLE,0); }
                            x+=32;
                        }
                        else
                        {
                            // In comparison mode the last entry shows compareTarget instead of the
                            // solution.
                            if(i==GameState.terms.size()-1 && GameState.compareMode != 0) termText=""+GameState.compareTarget;
                            if(GameState.pickNumbers)
                            {
                                GameState.drawText(termText,x+16,y,0x5010|STYLE,0);
                                x+=32;
                            }
                            else
                            {
                                GameState.drawText(termText,x,y,0x5000|STYLE,0);
                                // drawText leaves the drawn width in textWidth, which advances x
                                // by the same amount the width pass measured.
                                x+=GameState.textWidth;
                            }
                        }
                        numberSlot++;
                    }
                    
                    x+=4;
        }
          
        // Sprite 19 gets full alpha and palette 0 back, so later drawing is not affected by the
        // puzzle's fade.
        GameState.sprites[19].alpha = 0xFF;
        GameState.sprites[19].setPalette(0);
        
        return truncated;
    }
    
    
    /**
     * Runs the lane map screen. Phase 0 moves slideY toward 274 in steps of 8, and phase 1 waits
     * for the player to confirm an option. Phase 11 moves the marker down the map and switches to
     * phase 12 at a junction, which moves it sideways to the other lane before returning to phase
     * 11. At mapY 160 the final lane is compared with the picked option, and the game moves to
     * screen 11.
     */
    public static void updateMapSelect()
    {
       if(GameState.layoutChanged) { GameState.layoutMapButtons(); }
       if(GameState.needsSetup) { GameScreens.updateLevelValue(); GameState.initMap(); GameState.startLaneMap(); GameState.needsSetup = false; }    
       if(GameState.phase==0) { GameState.slideY = Rng.approach(GameState.slideY,8,274); if(GameState.slideY==274) { GameState.phase=1; GameState.phaseTime = 0; } }
       if(GameState.phase==1)
       {
          GameScreens.updateSelector(); 
          GameState.updateOptions();
          GameScreens.accumulateTime();
          // Confirmation by key code 1040 or a touched option button skips straight to the
          // movement phase.
          if(GameState.isKeyPressed(1040) || (GameState.touchedButton!=null && GameState.touchedButton.id < 201)) { GameState.updateOptions(); GameState.phase=11; }
       }
       
       if(GameState.phase==11)  // move map
       {
           // The marker moves 10 map units per frame unless a junction lies inside that step.
           int targetStageY = GameState.mapY+10;
           boolean fallThrough = true;
           int junction  = GameState.findJunction(GameState.currentLane,GameState.mapY);
           if(junction != -1) // find end point
           {  
               int laneA =  GameState.junctions[junction][1];
               int laneB =  GameState.junctions[junction][2];
               final int junctionY = GameState.junctions[junction][0];
               // The junction must lie within this step but not at the current position. After a
               // lane change mapY equals junctionY, and this check keeps the same junction from
               // firing again.
               if(Rng.between(junctionY,GameState.mapY,targetStageY) &&  junctionY != GameState.mapY ) 
               {
                   GameState.mapY = junctionY;
                   // The marker moves to whichever of the junction's two lanes it is not on now.
                   GameState.targetLane = laneA== GameState.currentLane ? laneB : laneA;
                   GameState.phase = 12; 
                   fallThrough = false;
               }
           }
           if(fallThrough)
           {
               GameState.mapY = targetStageY;
               // Reaching 160 ends the run: mapY is clamped, and the option labels are renumbered
               // from the current lane. Example: 4 options and lane 2 give 31, 32, 29, 30.
               if(targetStageY>=160) 
               { 
                   GameState.mapY = 160; 
                   GameState.optionOffset = GameState.currentLane;
                   for(int i=0; i<GameState.optionCount; i++) GameState.optionValues[i] = 29+(GameState.optionOffset+i)%GameState.optionCount;
                   // The run is won when the lane the marker ended in is the lane the player
                   // selected.
                   if(GameState.currentLane == GameState.selectedOption) GameState.result = 1; else GameState.result = -1;
                   if(GameState.result != 0) GameState.setScreen(11); 
               }
           }
           // During vertical movement mapX is snapped to the x position of the current lane.
           GameState.mapX = GameState.laneX(GameState.currentLane);
       }
       // mapX approaches the target lane's x in steps of 10; once it arrives, the lane becomes
       // current and downward movement resumes.
       if(GameState.phase==12) { if((GameState.mapX=Rng.approach(GameState.mapX,10, GameState.laneX(GameState.targetLane)))==GameState.laneX(GameState.targetLane)) { GameState.currentLane = GameState.targetLane; GameState.phase=11; } } 
       if(GameScreens.checkTimeUp()) { GameState.setScreen(12); }
    }

    /**
     * Deals N distinct values from 0..9 into the top row, with N taken from pairStages. The bottom
     * row receives the same N values in a random order. N must not exceed 10, or the dealing loops
     * never end.
     */
    public static void initPairs() 
    {
        // All three arrays have N entries, from column 0 of this level's pairStages row.
        GameState.topCards = new int[GameState.pairStages[GameState.level][0]][2];
        GameState.bottomCards = new int[GameState.pairStages[GameState.level][0]][2];
        GameState.pickedValues= new int[GameState.pairStages[GameState.level][0]];
        GameState.selectedSlot = GameScreens.initialSlot(GameState.pairStages[GameState.level][0]);
        GameState.pickIndex=0;
        // dealt marks each value 0..9: 0 is unused, 1 is in the top row, and 2 is in the top row
        // and already placed in the bottom row.
        int[] dealt = new int[10];
        int c = -1;
        for( int i=0; i<GameState.topCards.length; i++)
        {
            // Values are redrawn until an unused one comes up, so the top row holds distinct
            // values.
            do { c = Rng.randomInt(0,9); } while(dealt[c] == 1);
            dealt[c] = 1;
            GameState.topCards[i][0] = c; // value
            // Column 1 keeps the true value, because column 0 is later overwritten to hide the
            // card.
            GameState.topCards[i][1] = c; // slot
        }
        for( int i=0; i<GameState.bottomCards.length; i++)
        {
            // Only values marked 1 are accepted, and each is marked 2 once placed, so the bottom
            // row is a reordering of the top row with no repeats.
            do { c = Rng.randomInt(0,9); } while(dealt[c] != 1);
            dealt[c] = 2;
            // Column 1 of each bottom card stays 0, meaning not yet picked.
            GameState.bottomCards[i][0] = c; // value of bottom row
        }
        // The top values are shown until timer 0 runs out after pairStages[level][1].
        GameState.phase=0; GameState.resetTimer(); GameState.startTimer(0, GameState.pairStages[GameState.level][1]);
    }

    /**
     * Runs the memory pairs game. In phase 0 the top values are shown until timer 0 ends, and then
     * they are hidden. In phase 1 the player picks bottom cards, one for each top position from
     * left to right. One wrong pick loses; matching all N wins, and both outcomes switch to screen
     * 11.
     */
    public static void updatePairPick() 
    {
        // A layout change after picks have begun deals a new game, because the buttons are rebuilt
        // from scratch.
        if(GameState.layoutChanged) { if(GameState.pickIndex!=0) { initPairs(); } GameState.layoutPairButtons(); }
        if(GameState.needsSetup) { GameScreens.updateLevelValue(); initPairs(); GameState.layoutPairButtons(); GameState.needsSetup = false; } 

        if(GameState.phase==0) 
		{
		    GameState.updateTimer(); 
			if(GameState.isTimerDone(0))
			{ 
			   GameState.phase=1; 
			   // 10 lies outside the dealt values 0..9 and is used as the face for hidden top
			   // cards, since drawPairs sets the palette from column 0.
			   for(int i=0; i<GameState.topCards.length; i++) GameState.topCards[i][0] = 10; 
			   GameState.phaseTime = 0; 
			} 		
    		// During memorising, touches other than button 201 are dropped so they cannot act as
    		// picks later.
    		if(GameState.touchedButton!=null && GameState.touchedButton.id != 201) GameState.touchedButton = null;
		}
        if(GameState.phase==1) // waiting for final value to collect
        {   
            // Touching a card button selects the slot with the same id.
            if(GameState.touchedButton!=null && GameState.touchedButton.id < 201) GameState.selectedSlot = GameState.touchedButton.id;
            GameScreens.accumulateTime(); 
            // Key code 516 moves left with wraparound, skipping picked cards. Adding N-1 before
            // the modulo keeps the value non-negative: N 4 and slot 0 give 3.
            if(GameState.isKeyHeld(516)) { do{ GameState.selectedSlot = (GameState.selectedSlot+GameState.pairStages[GameState.level][0]-1)%GameState.pairStages[GameState.level][0];} while(GameState.bottomCards[GameState.selectedSlot][1] == 1); }
            else if(GameState.isKeyHeld(2049)) { do{ GameState.selectedSlot = (GameState.selectedSlot+1)%GameState.pairStages[GameState.level][0]; } while(GameState.bottomCards[GameState.selectedSlot][1] == 1); }
            else if(GameState.isKeyPressed(1040) || (GameState.touchReleased && GameState.touchedButton!=null && GameState.touchedButton.id != 201)) 
            { 
                // A card already picked is ignored, so each bottom card counts once.
                if(GameState.bottomCards[GameState.selectedSlot][1] == 0) // only if slot is still open
                {
                    int slot = GameState.selectedSlot; GameState.removeButton(slot);
                    // The effect position comes from Tables.slotX row N-1, with extra offsets for
                    // 4 and 5 cards.
                    if(GameState.topCards.length == 4) GameState.spawnEffect((GameState.selectedSlot*10)+((Tables.slotX[GameState.topCards.length-1][slot]/2)-0x0F)<<1,470, 84, 84, slot);
                    else if(GameState.topCards.length == 5) GameState.spawnEffect((GameState.selectedSlot*7)+((Tables.slotX[GameState.topCards.length-1][slot]/2)-0x0F)<<1,470, 84, 84, slot);
                    else GameState.spawnEffect((Tables.slotX[GameState.topCards.length-1][slot]/2)<<1,470, 84, 84, slot);
                    GameState.touchedButton = null;
                    GameState.touchReleased = false;
                    // The card is marked picked, its value is recorded for pickIndex, and the
                    // hidden top card at that position is revealed.
                    GameState.bottomCards[GameState.selectedSlot][1] = 1;
                    GameState.pickedValues[GameState.pickIndex] = GameState.bottomCards[GameState.selectedSlot][0]; // record picked value
                    GameState.topCards[GameState.pickIndex][0] = GameState.topCards[GameState.pickIndex][1]; // reveal
                    // A pick is correct when it matches the top value at pickIndex, so the pairs
                    // must be matched in left-to-right order.
                    if(GameState.topCards[GameState.pickIndex][1] == GameState.bottomCards[GameState.selectedSlot][0]) 
                    { 
                        if(++GameState.pickIndex>=GameState.pairStages[GameState.level][0]) { GameState.result=1; GameState.setScreen(11); return; } 
                    }
                    else { GameState.pickIndex++; GameState.result=-1; GameState.setScreen(11); }
                }
            }
        }

        if(GameScreens.checkTimeUp()) { GameState.setScreen(12); }
    }

    /**
     * Draws the pairs screen: the top row with a progress bar while memorising, then the top row,
     * the unpicked bottom cards and a selection marker while picking. Positions come from
     * Tables.slotX row N-2.
     */
    public static void drawPairs()
    {
        GameState.showStageMessage();

        if(GameState.contentVisible)
        {
            int xs[] = Tables.slotX[GameState.pairStages[GameState.level][0]-2];
                
            if(GameState.phase==0)
            {
                // The progress bar compares timer 0's elapsed time with the memorising time from
                // pairStages.
                Minigames.drawProgressBar(GameState.getTimerElapsed(0),GameState.pairStages[GameState.level][1],120,30);
                GameScreens.drawCaption(GameState.getText(542), 220, false);
                for(int i=0; i<GameState.topCards.length; i++) 
                { 
                    GameState.sprites[42].setPalette(GameState.topCards[i][0]); 
                    GameState.sprites[42].drawFrame(GameState.graphics, 0,xs[i],160,0);
                }
            }
            if(GameState.phase==1)
            {
                GameScreens.drawCaption(GameState.getText(543), 220, false);
                for(int i=0; i<GameState.topCards.length; i++) 
                { 
                    GameState.sprites[42].setPalette(GameState.topCards[i][0]); 
                    GameState.sprites[42].drawFrame(GameState.graphics, 0,xs[i],160,0);
                    // A picked bottom card disappears from the bottom row.
                    if(GameState.bottomCards[i][1] == 0) // bottom card not yet picked
                    {
                        GameState.sprites[42].setPalette(GameState.bottomCards[i][0]); 
                        GameState.sprites[42].drawFrame(GameState.graphics, 0,xs[i],280,0);
                    }
                    if(i==GameState.selectedSlot) drawSprite(47,6,GameState.frameCounter,xs[i],280);
                    // A "?" marks the position being matched; earlier positions are drawn again
                    // with the value the player picked.
                    if(i==GameState.pickIndex) GameState.drawText("?",xs[i],152,20496,0);
                    else if(i<GameState.pickIndex) 
                    {
                       GameState.sprites[42].setPalette(GameState.pickedValues[i]);
                       GameState.sprites[42].drawFrame(GameState.graphics, 0,xs[i],160,0);
                    }
                }
                
                // After a wrong pick pickIndex has already moved past the failed position, so
                // pickIndex-1 is the card whose true value is shown above the row.
                if(GameState.result==-1) { GameState.sprites[42].setPalette(GameState.topCards[GameState.pickIndex-1][0]); GameState.sprites[42].drawFrame(GameState.graphics, 0,xs[GameState.pickIndex-1],110,0); }
            }
        }
        GameScreens.drawHeader();
        GameScreens.drawTimeLeft(-1,-1);
    }

    public static void openConfirmDialog( int messageId, int[] highScore ) 
    {
        // The message and the score table are stored before the screen switch, for screen 40 to
        // use.
        GameState.dialogMessage = messageId;
        GameState.worldScores = highScore;
        GameState.setScreen(40);
    }

    public static void initModeMenu()
    {
        GameLogic.applyParams(GameState.modeMenuItems,GameState.modeMenuParams);
        GameLogic.reset();
        GameState.modeMenuParams[9]=0;
        { 
            // Items 0..2 get 17, 18, 19 in column 11 when gameMode is 1, and 11, 12, 13 otherwise.
            final int BONUS = (GameState.gameMode==1)?17:11;
            for(int i=0; i<3; i++) GameState.modeMenuItems[i][11]=BONUS+i; 
        }
        // Items 1 and 2 have column 2 set to 0 in trial mode and to 1 otherwise.
        for(int i=1; i<3; i++) GameState.modeMenuItems[i][2] = GameState.isTrialMode() ? 0 : 1;
        GameState.finishMenuInit();
    }

    public static boolean isUnlocked(int entry)
    { 
        // An entry counts as unlocked when column 2 of its menuRows row is exactly 1.
        if(GameState.menuRows[entry][2] == 1) return true; 
        return false;
    }

    public static void initMenuList()
    {
        GameLogic.applyParams(GameState.listMenuItems,GameState.listMenuParams);
        GameLogic.reset();
        GameState.listMenuParams[9]=0;
        // Item i is marked in column 2 when level i+25 is completed.
        for(int i=0;i<GameState.listMenuItems.length;i++) GameState.listMenuItems[i][2] = GameState.isLevelCompleted(i+11+14) ? 1 : 0;
        GameState.gameMode = 2;
        GameState.touchReleased = false;
    }
    
    public static void initMenuGrid()
    {
        GameLogic.applyParams(GameState.gridMenuItems,GameState.gridMenuParams);
        GameLogic.reset();
        GameState.gridMenuParams[9]=0;
        // Item i is marked in column 2 when level i+30 is completed.
        for(int i=0;i<GameState.gridMenuItems.length;i++) GameState.gridMenuItems[i][2] = GameState.isLevelCompleted(i+30) ? 1 : 0;
        GameState.gameMode = 3;
        GameState.touchReleased = false;
    }

    /**
     * Draws the score widget. Style 4096 is the animated one: the text is measured first with
     * textVisible off, and the number drawn 3 pixels higher while it is still changing. When
     * showMarker is set, a marker frame is chosen by comparing the current score with saveData[395].
     */
    private static void drawScoreCounter(int score, int px, int py, boolean showMarker, int style)
    {

        if(style == 4096)
        {
            GameState.sprites[55].drawFrame(GameState.graphics, 0,120,160,0);
            // The second frame index moves up by one for every 5 points: a score of 23 draws frame
            // 5.
            GameState.sprites[55].drawFrame(GameState.graphics, 1 + (score/5), 120,160,0);
            
            // measure the text only
            GameState.textVisible = false;
            // With textVisible off, drawText only sets textWidth, which centres the number and
            // places the "%" sign.
            GameState.drawText(GameState.replaceText(GameState.getText(1502), "[V]",""+score),0,0,20480,0);
            GameState.textVisible = true;

            int width = GameState.textWidth;
            GameState.drawText("%",120+width/2,160,20512,  0);
            
            // lastDrawnScore is updated at the end of every call, so the number is raised by 3
            // pixels only on frames where the score changed since the last draw.
            if(GameState.lastDrawnScore==score)
            {
                GameState.drawText(""+score,120-width/2,160,20480,  0);
            }
            else
            {
                GameState.drawText(""+score,120-width/2,157,20480,  0);
            }
            
            if(showMarker)
            {
                // Frame 4 is drawn when computeTotal equals saveData[395], frame 5 when it is
                // lower and frame 6 when it is higher.
                if(Minigames.computeTotal() == GameState.saveData[395])
                {
                     GameState.sprites[52].drawFrame(GameState.graphics, 4,120-width/2-2,162, 0);
                }
                else
                if(Minigames.computeTotal() <= GameState.saveData[395]) { GameState.sprites[52].drawFrame(GameState.graphics, 5,120-width/2-2,162, 0); }
                else                   { GameState.sprites[52].drawFrame(GameState.graphics, 6,120-width/2-2,162, 0); }
            }
                    
        }
        else if(style == 8192)
        {
            // Style 8192 uses frames 34 and 35 upward and centres the full text without the
            // separate "%" layout.
            GameState.sprites[55].drawFrame(GameState.graphics, 34,120,160,0);
            GameState.sprites[55].drawFrame(GameState.graphics, 35 + (score/5), 120,160,0);
            GameState.drawText(GameState.replaceText(GameState.getText(1502), "[V]",""+score),120,160,20496,0);
        }
        else
        {   
            GameState.sprites[55].drawFrame(GameState.graphics, 0,120,160,0);
            GameState.sprites[55].drawFrame(GameState.graphics, 1 + (score/5), 120,160,0);
            GameState.drawText(GameState.replaceText(GameState.getText(1502), "[V]",""+score),120,160,20496,0);
        }
        
        GameState.lastDrawnScore=score;
    }

    /**
     * Draws the intro screen while phase is 0. Otherwise it plays a results sequence timed by
     * introTicks. Below 40 a prompt blinks, below 500 the score counts toward computeTotal()*10,
     * and from 501 to 579 the counter changes style. From 580 the labels and lines run if
     * showTotal is set, from 630 the banner opens, and from 690 the result animation plays.
     */
    public static void drawIntro()
    {
        final int HEADERSTRING_Y = 160;

        if(GameState.phase==0)
        {
            GameLogic.drawGradientBackground(0);
            GameState.drawScreenTitle(39,0,-1);
            // introStep goes from 0 to 1 here and to 3 in the block below, on the same frame.
            if(GameState.introStep==0) { GameState.introStep = 1; }
            GameState.drawText(GameState.getText(1430),0x78,0x3c,0x1010,0);
            final int X_LINEDRC = 20;
            GameState.graphics.setColor(0xFFFFFF);
            // The underline is centred on x 120, the text width plus 20 on each side, 3 pixels
            // tall.
            GameState.graphics.fillRect(0x78-GameState.textWidth/2-X_LINEDRC,78,GameState.textWidth+2*X_LINEDRC,3);
            GameState.drawPanel(0x14,0xF0,0xC8,120,GameState.menuTables.length-2,true);
            if(GameState.introStep==1)
            { 
                if(GameState.currentSound == 32) { GameState.stopSound(); }
                if(GameState.currentSound != 29) { GameState.playSound(29); }
                GameState.introStep=3; 
            }
            if(GameState.introStep==0 && !GameState.isSoundPlaying() && GameState.currentSound!=32) GameState.playSound(32);
                
            // The category icons are clipped to the band from y 247 down, and the full-screen clip
            // is set back afterwards.
            GameState.graphics.setClip(0,247,240,73);
            for(int i=0; i<GameState.graphCategories.length; i++)
                GameState.sprites[49].drawFrame(GameState.graphics, 0x07+i, 40+i*40,245, 0);
            GameState.graphics.setClip(0,0,240,320);
            // introTicks starts counting once a second has passed since introStartTime and stops
            // at 250.
            if( GameState.introTicks < 250 && System.currentTimeMillis()-GameState.introStartTime > 1000 ) GameState.introTicks++;
        }
        else
        {
            if(GameState.introTicks < 40)
            {
                GameLogic.drawGradientBackground( 0 );
                drawScoreCounter(GameState.displayedScore/10,120,HEADERSTRING_Y,false, 4096);
                // The prompt blinks over a 20-tick cycle: shown for 10 ticks, hidden for 10.
                if((GameState.introTicks%20)<10) { GameState.drawText(GameState.getText(1488),0x78,45,20496,0); }
            }
            else if(GameState.introTicks < 500)
            {
                GameLogic.drawGradientBackground( 0 );
                int correctValue= Minigames.computeTotal() * 10; 
                // The displayed score counts toward computeTotal()*10 in steps of 2, so the shown
                // value, divided by 10, rises by one every 5 frames. Reaching it exactly moves
                // introTicks on to 500.
                if(correctValue>GameState.displayedScore) { GameState.displayedScore+=2; if(!GameState.isSoundPlaying() && GameState.currentSound!=32) GameState.playSound(32); } 
                else { if(correctValue<GameState.displayedScore) GameState.displayedScore-=2; else { GameState.introTicks=500; if(GameState.currentSound == 32) GameState.stopSound(); if(GameState.currentSound!=30) GameState.playSound(30); } } 
                // The marker is shown here and not in the first stage.
                drawScoreCounter(GameState.displayedScore/10,120,HEADERSTRING_Y,true, 4096);
            }
            else if(GameState.introTicks > 500 && GameState.introTicks < 580)
            {
                GameLogic.drawGradientBackground( 0 );
                if(GameState.introTicks<520)
                { 
                     // The style number grows from 4096 at tick 500. Tick 510 gives 4096+491 =
                     // 4587, which matches neither named style, so the plain branch of
                     // drawScoreCounter draws it.
                     drawScoreCounter(GameState.displayedScore/10,120,HEADERSTRING_Y,true, (int)(4096L+983L*(GameState.introTicks-500L)/20L));
                }
                else  
				{
                     drawScoreCounter(GameState.displayedScore/10,120,HEADERSTRING_Y,true, 8192);
                }
            }
            else
            {
                GameLogic.drawGradientBackground( 0 );
                GameState.sprites[19].setAlpha(255);
            }
            
            GameState.drawScreenTitle(-1,0,GameState.displayedScore/10);
            // Without showTotal the tick jumps from 580 to 630, skipping the label and line stages
            // and going to the banner.
            if(!GameState.showTotal && GameState.introTicks == 580) { GameState.introTicks=630; }
            if(GameState.showTotal && GameState.introTicks > 580)
            { 
                if(GameState.introTicks < 580+5)
                { 
                    // Over 5 ticks the labels and lines slide in to x=slideX, going 0, 24, 48, 72 and
                    // 96.
                    final int slideX = (int)(120L*(GameState.introTicks-580L)/5L);
                    // The top label slides in from the left edge and the lower one from the right,
                    // meeting at 120 on the last slide tick.
                    GameState.drawText(GameState.getText(1489),slideX,133,20496,0);
                    GameState.drawText(GameState.getText(1490),240-slideX,158,20496,0);
                    Painter.setColor(GameState.graphics, 0x1A69B6);
                    Painter.drawLine(GameState.graphics, -1,103,slideX,103);
                    Painter.drawLine(GameState.graphics, -1,204,slideX,204);
                    Painter.setColor(GameState.graphics, 0xFFFFFF);
                    Painter.drawLine(GameState.graphics, -1,104,slideX,104);
                    Painter.drawLine(GameState.graphics, -1,203,slideX,203);
                }
                else if(GameState.introTicks < 580+40) 
                {
                    GameState.drawText(GameState.getText(1489),0x78,133,20496,0);
                    GameState.drawText(GameState.getText(1490),0x78,158,20496,0);
                    Painter.setColor(GameState.graphics, 0x1A69B6);
                    Painter.drawLine(GameState.graphics, 0,103,240,103);
                    Painter.drawLine(GameState.graphics, 0,204,240,204);
                    Painter.setColor(GameState.graphics, 0xFFFFFF);
                    Painter.drawLine(GameState.graphics, 0,104,240,104);
                    Painter.drawLine(GameState.graphics, 0,203,240,203);
                }
                else if(GameState.introTicks < 580+50) 
                {
                    // The lines close inward by 2 per tick and the clip shrinks with them, so at
                    // inset=20 the clip height is 60.
                    int inset = (GameState.introTicks-(580+40))<<1;
                    // Example: at tick 625, inset is 10, so the blue lines sit at 113 and 194 and
                    // the clip covers 80 rows from 113.
                    Painter.setColor(GameState.graphics, 0x1A69B6);
                    Painter.drawLine(GameState.graphics, 0,inset+103,240,inset+103);
                    Painter.drawLine(GameState.graphics, 0,204-inset,240,204-inset);
                    Painter.setColor(GameState.graphics, 0xFFFFFF);
                    Painter.drawLine(GameState.graphics, 0,inset+104,240,inset+104);
                    Painter.drawLine(GameState.graphics, 0,203-inset,240,203-inset);
                    // The clip is the band between the closing lines, so the labels are cut off as
                    // the lines close over them.
                    GameState.graphics.setClip(0,inset+103,240,(50-inset)<<1);
                    GameState.drawText(GameState.getText(1489),0x78,133,20496,0);
                    GameState.drawText(GameState.getText(1490),0x78,158,20496,0);
                    GameState.graphics.setClip(0,0,240,240+80);
                }
            }
            if(GameState.introTicks > 580+50)
            {
                if(GameState.introTicks < 580+100)
                {
                    // The banner opens by 3 rows every 2 ticks up to a half height of 40: tick 640
                    // gives 15, and tick 657 reaches the cap.
                    int halfHeight = (GameState.introTicks - (580+50))*3/2; 
                    if(halfHeight>=40) halfHeight = 40;
                    GameState.fillBand( 0,153-halfHeight,240,halfHeight<<1,0x88E3FA );
                    GameState.graphics.setClip(0,153-halfHeight,240,halfHeight<<1);
                    GameState.drawScoreBanner();
                    GameState.graphics.setClip(0,0,240,240+80);
                }
                else
                {
                    // After tick 682 the banner sprite moves right 20 pixels per tick until
                    // bannerX reaches 300.
                    if(GameState.bannerX<300 && GameState.introTicks > 680+2) GameState.bannerX += 20;
                    GameState.fillBand( 0,113,240,80,0x88E3FA );
                    GameState.sprites[55].drawFrame(GameState.graphics, 56 + 1,GameState.bannerX,153, 0);
                    GameState.drawScoreBanner();
                }
                
                if(GameState.introTicks>580+100) 
                {
                   if(GameState.showTotal) { GameState.drawText(GameState.getText(1413),0x78,45,0x1010,0); } 
                   else { GameState.drawText(GameState.getText(83),0x78,45,0x1010,0); }
                   // The underline fits the wider of the heading and the result text, with 10
                   // pixels spare on each side.
                   int maxWidth = GameState.textWidth;
                   GameState.textVisible = false;
                   GameState.drawText(GameState.getText(237+GameState.saveData[403]),0x78,65,0x1010,0);
                   GameState.textVisible = true;
                   if(maxWidth < GameState.textWidth) maxWidth = GameState.textWidth;
                   GameState.graphics.setColor(0xFFFFFF);
                   GameState.graphics.fillRect(0x78-(maxWidth+20)/2,60,maxWidth+20,2);
                   
                   if(GameState.introTicks<580+110)
                   {
                      // The result text drops into place from above: tick 681 starts it 112 pixels
                      // high and tick 689 12 pixels high, before it settles at 65.
                      int dropY = (int)(125L*((580+110)-GameState.introTicks)/10L); 
                      GameState.drawText(GameState.getText(237+GameState.saveData[403]),0x78,65-dropY,0x1010,0);
                   }
                }
            }
            if(GameState.introTicks>=580+110)
            {
                GameState.drawText(GameState.getText(237+GameState.saveData[403]),0x78,65,0x1010,0);
                // The result animation holds on its last frame once resultTicks passes the frame
                // count.
                drawSprite(51,GameState.resultAnimation,(long)Math.min(GameState.resultTicks,GameState.sprites[51].frameCount(GameState.resultAnimation)-1),240+GameState.screenOffsetX,320);
                GameLogic.refresh(8);
                GameState.introStep=3; GameState.resultTicks++;
            }

            GameState.introTicks++;
        }
        if(GameState.introStep>=3)
        {
            // The prompt blinks once introStep reaches 3, shown on 5 of every 8 frames.
            if((GameState.frameCounter%8)<5) GameState.drawText(GameState.getText(406),0x78,305,0x1010,0);
        }
    }
    
    /**
     * Appends b to a history of up to 8 bytes stored at offset, with its count kept at
     * saveData[countIndex]. When the history is full, everything shifts left by one and b goes into
     * the last slot.
     */
    public static void pushValue(int offset, int countIndex, byte b)
    {
        // The history is full at 8 entries. The count is clamped to 8, entries 1..7 shift down to
        // 0..6, and b takes slot 7.
        if(GameState.saveData[countIndex] >= 7+1) 
        {
            GameState.saveData[countIndex] = 7+1;
            for(int i=0; i<7; i++)
            {
                GameState.saveData[offset+i] = GameState.saveData[offset+i+1];
            }
            GameState.saveData[offset+GameState.saveData[countIndex]-1] = b;
        }
        else { GameState.saveData[offset+GameState.saveData[countIndex]] = b; GameState.saveData[countIndex]++; }
    }
    /**
     * Clears the input lock, pending keys and the touch-release flag so no earlier input carries
     * into the next screen.
     */
    public static void resetInput() { GameState.inputLocked = false; GameState.clearKeys(); GameState.touchReleased = false; }
    
    public static String formatDate()
    {
        String date = "";
        TimeZone tz = TimeZone.getDefault();
        Calendar c = Calendar.getInstance(tz);
        int year = c.get(Calendar.YEAR);
        String yearText = ""+year;
        // Calendar.MONTH is zero-based, so the first month reads text 84 and each later month the
        // next text id.
        int month = c.get(Calendar.MONTH)+0;
        String monthName = GameState.getText(84+month); 
        int day = c.get(Calendar.DAY_OF_MONTH);
        // The day is zero-padded to two digits: 7 becomes "07".
        String dayText = ""+day; if(dayText.length() < 2) dayText = "0"+dayText;
        // Text 1478 is a template; its [D], [M] and [Y] placeholders are replaced in turn.
        date = GameState.getText(1478);
        date = GameState.replaceText(date,"[D]",dayText);
        date = GameState.replaceText(date,"[M]",monthName);
        date = GameState.replaceText(date,"[Y]",yearText);
        return date;
    }
    
    public static void drawClock() 
    {
      GameState.fillBox(GameState.graphics, 0,24+1,240,18, 0x95CDE9);

      TimeZone tz= TimeZone.getDefault();
      Calendar c= Calendar.getInstance(tz);
      // Calendar.HOUR runs 0..11: noon and midnight give 0, shown as 12. The 24-hour value adds
      // 12 for PM.
      int hour = c.get(Calendar.HOUR);
      // Calendar.HOUR gives 0 at noon and midnight, which is shown as 12.
      String hourText = ""+(hour==0 ? 12 : hour);
      int minute = c.get(Calendar.MINUTE);
      // Minutes are zero-padded, so 5 shows as "05".
      String minuteText = ""+minute; if(minuteText.length()==1) minuteText = "0"+minuteText;
      // The [M!0] placeholder gets the minutes only when they are not zero, so a full hour can be
      // shown without them.
      boolean showMinutes = (minute!=0);
      final String timeFormatString = GameState.getText(1479);
      String time= GameState.replaceText(timeFormatString,"[H]",hourText);
      int am_pm = c.get(Calendar.AM_PM);
      // Example: 3 PM gives hour 3 and AM_PM 1, so h24 is 15; noon gives 0+12 = 12, and midnight
      // stays 0.
      int h24=hour; if(am_pm!=0) h24+=12;
      time= GameState.replaceText(time,"[H24]",""+h24);
      time= GameState.replaceText(time,"[M]",minuteText);
      if(showMinutes) time= GameState.replaceText(time,"[M!0]",minuteText); else time= GameState.replaceText(time,"[M!0]","");
      time= GameState.replaceText(time,"[AP]",(am_pm==0?"AM":"PM"));
      GameState.drawText(time,5,29,4096,0);
      // The date is right-aligned at x 236, opposite the time on the left.
      GameState.drawText(formatDate(),236,29,4128,0);
    }



    public static void resetAndRefresh()
    {
        GameState.clearKeys();
        GameState.touchReleased = false;        
        GameState.refreshScreen();
    }

    /**
     * Fills the eight label/value rows shown over two pages by drawStats, using counters stored in
     * saveData and the current date. It also works out the completed levels, the best single level
     * and the best category, and starts timer 0 for the page slide.
     */
    public static void initStats()
    {
        GameState.statLines = new String[8][2];
        // Labels come from texts 260 to 267, one per row.
        for(int i=0; i<=7; i++) GameState.statLines[i][0] = GameState.getText(200+60+i);
        // The played, points and time counters are read from saveData at 513, 517 and 509.
        int played      = Rng.readInt(GameState.saveData,513);
        int points      = Rng.readInt(GameState.saveData,517);
        int time        = Rng.readInt(GameState.saveData,509);
        
        TimeZone tz= TimeZone.getDefault();
        Calendar c= Calendar.getInstance(tz);
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        
        // The first time the statistics open, today's date is recorded as the start date, so the
        // day count starts at zero.
        if(GameState.startYear==0) { GameState.startYear=year; GameState.startMonth=month; GameState.startDay=day; }
               
        int daysSinceStart = GameState.daysBetween(year, month, day, GameState.startYear,GameState.startMonth,GameState.startDay);
        // Zero or fewer days since the start shows text 1480 instead of a day count.
        if(daysSinceStart<=0) GameState.statLines[0][1]=GameState.getText(1480);
        else GameState.statLines[0][1]=""+daysSinceStart + " "+GameState.getText(102);
        
        GameState.statLines[3][1]=GameState.formatCount(played);
        // The average is scaled by 100 before dividing: 45 points over 10 games gives 450. No
        // games leaves it at 0.
        int average = 0; if(played!=0) average = Rng.divide(points*100,played); 
        GameState.statLines[4][1]=GameState.replaceText(GameState.getText(1502),"[V]",""+Rng.formatNumber(average));
           
        average = 0; if(played!=0) average = Rng.divide(time,played);
        // Time per game is divided by 1000 before display.
        GameState.statLines[5][1]=""+Rng.formatNumber(average/1000)+" "+GameState.getText(0x10D);
        
        int maxPoint = Integer.MIN_VALUE;
        int bestGame = 0;
        int gamesCompleted = 0;
        int bestCategory = 0;
        int[] categoryPoints = new int[7];
        
        // There are 35 levels with a 4-byte value each from offset 521. Every five consecutive
        // levels form one of seven categories, since i/5 runs from 0 to 6.
        for(int i=0; i<35; i++)
        {
           if(GameState.isLevelCompleted(i)) gamesCompleted++;
           int v = Rng.readInt(GameState.saveData, 521 +(i<<2));
           // Only a strictly higher value replaces the best, so on a tie the lowest-numbered level
           // is kept.
           if(v>maxPoint) { maxPoint  = v; bestGame = i; }
           categoryPoints[i/5]+=v;
        }
        
        GameState.statLines[1][1]=""+gamesCompleted;
        
        maxPoint = Integer.MIN_VALUE;
        for(int i=0; i<7; i++)
        {
           int v = categoryPoints[i];
           if(v>maxPoint) { maxPoint  = v; bestCategory = i; }
        }
        
        GameState.statLines[6][1]=GameState.getText(0x3f + bestCategory);
        
        int nameId = GameState.mapNameIndex(bestGame);
        // The best level is shown by its mapped name text, followed by its category name in
        // brackets.
        GameState.statLines[7][1]=GameState.getText(0x000+nameId)+" ("+GameState.getText(0x3f+((bestGame/5)))+")";

        // Eight rows at four per page give two pages, starting on the first with phase 0.
        GameState.statPageCount = 2;
        GameState.statPage = 0;
        GameState.phase = 0;
        GameState.startTimer(0,200);
    }
    
    public static void drawStats()
    {
        GameLogic.drawGradientBackground( 0 );
        GameScreens.drawCardHeader(true,96,0); 
        
        drawClock();
        
        final int FONT = 
        0x1010;
        final int INACTIVE_FONT = 0x1000;
        
        final int TXTSIZE = 50;
        
        
        final int PAGE_LINES = 4;
        // Each page shows four rows, so page 1 starts at row 4.
        int firstLine = GameState.statPage<<2;
        int y = 50;
        int slideX = 0;
        // The offset grows with the square of timer 0's elapsed time: 100 gives 60 and 200 gives
        // 240, a full screen width.
        int curveOffset=(int)(GameState.getTimerElapsed(0)*GameState.getTimerElapsed(0)*240L/40000L);
        // In phase 0 labels move left and values move right by the offset; in phase 3 they come
        // back from 240 toward their resting place.
        if(GameState.phase==0) slideX+=curveOffset;
        if(GameState.phase==3) slideX=240-curveOffset;
        for(int i=0; i<PAGE_LINES; i++)
        {
           // The loop stops at the end of statLines, so a last page with fewer rows draws only
           // those.
           if((i+firstLine)<GameState.statLines.length)
           {
              GameState.drawText(GameState.statLines[i+firstLine][0], 15-slideX,y,INACTIVE_FONT,0);
              GameState.drawText(GameState.statLines[i+firstLine][1], 16+15+slideX,y+16+2,INACTIVE_FONT+1,0);
              y+=TXTSIZE;
           }
           else break;
        }
        
        // The page indicator is shown as "1/2" and so on, one-based.
        GameState.drawText(""+(GameState.statPage+1)+"/"+GameState.statPageCount, 0x78,280,FONT,0);
        drawSprite(56,2,GameState.frameCounter,80+10,285);
        drawSprite(56,3,GameState.frameCounter,120+30,285);
        
        GameState.drawSoftKeys(-1, 408);
    }

    public static void drawGraph()
    {
        GameLogic.drawGradientBackground( 0 );
        GameScreens.drawCardHeader(true,103,0); 
    	
        // Type 1 shows the category panel and icons instead of a line graph.
        if(GameState.graphType==1)
        {
            GameState.drawPanel(0x14,175,0xC8,120,GameState.graphCategories.length,false);
            for(int i=0; i<GameState.graphCategories.length; i++)
            {
                GameState.sprites[49].drawFrame(GameState.graphics, 0x07+i, 40+i*40,175, 0);
            }
            GameState.graphics.setClip(0,0,240,320);
        }
        else
        {
            final int points[] = new int[8];
            int marker = 0;
            GameState.sprites[53].setAlpha(255);
            if(GameState.graphType==7)
            for(int n=0; n<points.length; n++)
            {
                // Type 7 scales the eight saveData values from 94 so that 100 maps to 126 pixels
                // above the baseline.
                points[n] = (GameState.saveData[n+94]*126/100);
                marker = (GameState.saveData[84]>0) ? GameState.saveData[84]-1 : 0;
                // Without history, marker is -1 and the drawing loops below plot nothing.
                if(!GameState.hasHistory()) marker = -1;
            }
            else
            if(GameState.graphType==8)
            for(int n=0; n<points.length; n++)
            {
                // Type 8 maps 20 to the baseline and 70 to 126 pixels, so a value of 45 plots 63
                // pixels up.
                points[n] = ((GameState.saveData[n+86]-20)*126/50);
                marker = (GameState.saveData[85]>0) ? GameState.saveData[85]-1 : 0; 
                if(!GameState.hasHistory()) marker = -1;
            }
            else
            {  
                final int[][] categoryScores = new int[8][5];
                for(int n=0; n<categoryScores.length; n++)
                {
                    // Each of the eight entries holds five two-byte values at 3+10n+2i, so entry
                    // 1, value 2 is read at offset 17.
                    for(int i=0; i<categoryScores[n].length; i++) { categoryScores[n][i] = Rng.readShort(GameState.saveData,(3+(n*10)+(i<<1))); }
                }
                if(GameState.graphType==0)
                {
                    for(int n=0; n<points.length; n++) 
                    {
                        int total=categoryScores[n][0]+categoryScores[n][1]+categoryScores[n][2]+categoryScores[n][3]+categoryScores[n][4];
                        // Type 0 plots the sum of the five values divided by 50, then scaled by
                        // 126/100.
                        points[n] = (total/50)*126/100;
                    }
                }
                else
                {
                    // Types 2 to 6 each plot one column, 0 to 4, scaled so that 1000 maps to 126
                    // pixels, and show that category's icon.
                    for(int n=0; n<points.length; n++) points[n] = (categoryScores[n][GameState.graphType-2])*126/1000;
                    GameState.sprites[49].drawFrame(GameState.graphics, 7+GameState.graphType-2, 45, 184,0);
                }
                // marker is the last index to plot, one less than the count in saveData[83], and 0
                // when the count is 0.
                marker = (GameState.saveData[83] > 0) ? GameState.saveData[83]-1 : 0; 
                if(!GameState.hasHistory()) marker = -1;
            }
            
            int width = 25;
            GameState.drawGrid(30,173,7,5,width);
            
            // Points are 25 pixels apart from x 30, so the eighth sits at x 205.
            int px[] = new int[8]; for(int i=0; i<px.length; i++) px[i]=30+i*width;
    
            // Lines join each plotted point to the one before, up to marker; y is measured upward
            // from the baseline at 173.
            for(int i=0; i<=marker; i++)
            {
              if(i>0) { GameState.graphics.setColor(GameState.graphLineColors[GameState.graphType]); GameState.graphics.drawLine(px[i-1],173-points[i-1],px[i],173-points[i]); }
            }
            for(int i=0; i<=marker; i++)
            {
              GameState.graphics.setColor(GameState.graphPointColors[GameState.graphType]);   
              GameState.graphics.fillRect(px[i]-1,173-points[i],3,3);
            }
        }
        
        GameState.drawText( GameState.getText(GameState.graphTitles[GameState.graphType]),120,30,4096+0x10,0); 

        // The arrows sit 5 pixels outside the title, whose width drawText left in textWidth.
        drawSprite(56,2,GameState.frameCounter,120-GameState.textWidth/2-5,30+7);
        drawSprite(56,3,GameState.frameCounter,120+GameState.textWidth/2+5,30+7);
        
        GameLogic.drawOverlay();
        final int BACK = 408;
        GameState.drawSoftKeys(-1,BACK);
    }

    public static void initSettings()
    {
        GameLogic.applyParams(GameState.settingsItems,GameState.settingsParams);
        GameLogic.reset();
        GameState.settingsParams[9]=0;
        // Item 2 is enabled in column 2 only when hasBirthday reports false.
        GameState.settingsItems[2][2] = GameState.hasBirthday() ? 0 : 1;
        // Five touch rows, ids 0 to 4 and 40 pixels apart, match the cursor values tested in
        // updateSettings; button 202 is back.
        for(int i=0; i<5; i++) GameState.addButton(0,92+i*40,135,40,i,false);
            GameState.addButton(195,290,45,30,202,false);
            GameState.selectionHidden = true;
        GameState.touchedButton = null;
    }
    
    public static void updateSettings()
    {
        GameLogic.applyParams(GameState.settingsItems,GameState.settingsParams);
        
        if(GameState.layoutChanged) GameState.layoutSettingsButtons();
        // A touch moves the cursor and shows the selection, with sound 20 played when the cursor
        // changes or the selection was hidden.
        if( GameState.touchedButton!=null && GameState.touchedButton.id < 201) { if(GameState.cursor!=GameState.touchedButton.id || GameState.selectionHidden) GameState.playSound(20); GameState.selectionHidden=false; GameState.cursor=GameState.touchedButton.id; }
        if(GameState.isKeyPressed(263184) || (GameState.touchReleased && GameState.touchedButton!=null && GameState.touchedButton.id < 201))
        { 
            GameState.touchReleased = false; 
            GameState.touchedButton = null;
            {
                if(0==GameState.cursor)
                {
                    // Turning music off stops all sounds. Turning it on plays confirmation sound
                    // 23, briefly switching effects on around the call when they are off.
                    if(!(GameState.musicEnabled = !GameState.musicEnabled)) GameState.stopAllSounds();
                    else if(GameState.effectsEnabled) { GameState.playSound(23); }
                    else { GameState.effectsEnabled = true; GameState.playSound(23); GameState.effectsEnabled = false; }
                }
                if(1==GameState.cursor) { GameState.effectsEnabled = !GameState.effectsEnabled; GameState.playSound(23); }
                if(2==GameState.cursor)
                {
                    // Item 2 only opens its dialog while column 2 marks it enabled.
                    if(GameState.settingsItems[GameState.cursor][2] != 0)
                    {
                        GameState.clearKeys(); openConfirmDialog(464,GameState.worldScoreTable);
                    }
                }
                if(5==GameState.cursor) GameState.restoreDefaults();
                if(4==GameState.cursor) GameState.setScreen(69);
                if(3==GameState.cursor) { GameState.clearKeys(); openConfirmDialog(59,GameState.worldScoreTable); }
            }
        }
        GameLogic.updateMenu();
        
        {
            // Every item is first reset to style 0 and text style 4096, and then the cursor item
            // is restyled below.
            for(int i=0;i<GameState.settingsItems.length; i++) { GameState.settingsItems[i][8] = 0; GameState.settingsItems[i][11] = 4096; }
            if(isUnlocked(GameState.cursor))
            {
                if(GameState.selectionHidden)
                {
                    GameState.settingsItems[GameState.cursor][8] = 0;
                    if(GameState.settingsItems[GameState.cursor][2] != 0) GameState.settingsItems[GameState.cursor][11] = 4096;
                }
                // The highlight styles 9 and 4103 apply only when no option button is being
                // touched and the selection is visible.
                if((GameState.touchedButton==null || GameState.touchedButton.id >= 201) && !GameState.selectionHidden) 
                {
                    GameState.settingsItems[GameState.cursor][8] = 9;
                    if(GameState.settingsItems[GameState.cursor][2] != 0) GameState.settingsItems[GameState.cursor][11] = 4103;
                }
            }
            
            // Back key code 131072 or a released touch on 202 clears input and closes the menu.
            if( GameState.isKeyPressed(131072) || ( GameState.touchReleased && GameState.touchedButton!= null && GameState.touchedButton.id == 202 ) ) 
            { 
                GameState.touchReleased = false;
                GameState.touchedButton=null;
                GameState.clearKeys();
                GameState.touchReleased = false;
                GameState.closeMenu();
            }
        }
    }
    
    public static void updateInGame()
    {
        final int PLAIN = GameState.itemStyle;
        int BACKFONT = PLAIN;
        // List mode and grid mode use back styles 5 and 6; otherwise itemStyle is used.
        int listMode = (GameState.gameMode==2 || GameState.menuVariant==1) ? 1 : 0;
        int gridMode = (GameState.gameMode==3 || GameState.menuVariant==2) ? 1 : 0;
        if(listMode!=0) BACKFONT = 5;
        if(gridMode!=0) BACKFONT = 6;
        for(int i=0;i<GameState.ingameItems.length; i++) { GameState.ingameItems[i][8] = BACKFONT; GameState.ingameItems[i][11] = 0x1010|BACKFONT; }
        // The cursor item stays in the plain style while the selection is hidden, and gets styles
        // 9 and 4119 otherwise.
        if(GameState.selectionHidden) { GameState.ingameItems[GameState.cursor][8] = BACKFONT; GameState.ingameItems[GameState.cursor][11] = 0x1010|BACKFONT; }
        else { GameState.ingameItems[GameState.cursor][8] = 9; GameState.ingameItems[GameState.cursor][11] = 4119; }
        GameLogic.applyParams(GameState.ingameItems,GameState.ingameParams); 
            if( GameState.touchedButton!=null && GameState.touchedButton.id < 201) { if(GameState.cursor!=GameState.touchedButton.id || GameState.selectionHidden) GameState.playSound(20); GameState.selectionHidden=false; GameState.cursor=GameState.touchedButton.id; }
        GameLogic.updateMenu();
        // Released touches on buttons below 202, including 201, trigger the action for the cursor
        // item.
        if(GameState.isKeyPressed(263184) || (GameState.touchReleased && GameState.touchedButton!=null && GameState.touchedButton.id < 202))
        { 
            GameState.touchReleased = false; 
            GameState.touchedButton = null;
            {
                if(0==GameState.cursor)
                {
                    // Music on with effects off still plays confirmation sound 23, by turning
                    // effects on for that call alone.
                    if(!(GameState.musicEnabled = !GameState.musicEnabled)) GameState.stopAllSounds();
                    if(GameState.musicEnabled && !GameState.effectsEnabled) { GameState.effectsEnabled = true; GameState.playSound(23); GameState.effectsEnabled = false; }
                }
                if(1==GameState.cursor)
                {
                    // Turning effects off stops all sounds; turning them on plays sound 23.
                    if(!(GameState.effectsEnabled = !GameState.effectsEnabled)) GameState.stopAllSounds();
                    if(GameState.effectsEnabled) { if(!GameState.effectsEnabled) { GameState.effectsEnabled = true; GameState.playSound(23); GameState.effectsEnabled = false; } else { GameState.playSound(23); } }
                }
            }
        }
        
        if(GameState.isKeyPressed(131072) || (GameState.touchedButton!=null && GameState.touchedButton.id == 202 && GameState.touchReleased))
        {
            GameState.touchReleased = false;
            GameState.touchedButton=null;
            GameState.clearKeys();
            GameState.touchReleased = false;
            GameState.closeMenu();
        }
    }
    
    public static void initModeSelect()
    {
        // When the state below on the stack is 2, tab state is reset. Otherwise the tab showing
        // guideGame is looked up.
        if(GameState.stateStack[GameState.stateDepth-1]==2)
        {
            GameState.tabIndex = 0;
            GameState.tabScroll = 0;
            GameState.tabMode = 0;
            GameState.savedStyle = 0;
        }
        else
        {
            GameState.savedPage = GameState.guideGame;
            GameState.savedStyle = GameState.itemStyle;
            // List mode, or game mode 1 with menu variant 1, opens tab 5 directly.
            if(GameState.gameMode==2 || (GameState.gameMode==1 && GameState.menuVariant==1)) 
            { 
                GameState.tabIndex = 5; 
            }
            else
            {
                GameState.tabIndex = -1;
                for(int i=0; i<GameState.menuTables.length; i++)
                { 
                    // Table 5 is skipped in the search; tables 0..4 have entries 2 values wide and
                    // the others 3.
                    if(i==5) continue;
                    int stride = 3; 
                    if(i<5) stride = 2;
                    // Column j+1 of each entry is compared with guideGame.
                    for(int j=0; j<GameState.menuTables[i].length; j+=stride) { if(GameState.menuTables[i][0+j+1] == GameState.guideGame) { GameState.tabIndex = i; break; } } 
                    if(GameState.tabIndex >=0) break;
                }
                // When no table lists guideGame, the first tab is used.
                if(GameState.tabIndex==-1) GameState.tabIndex = 0;
            }
            GameState.tabMode = 1;
        }
        GameState.listOffset = 0;
        GameState.listScroll = 0;
        // Button 202 is back; 205 and 206 sit side by side at the top, and 203 and 204 are the
        // upper and lower middle buttons.
        GameState.addButton(195,290,45,30,202,false);
        GameState.addButton(10,20,100,40,205,false);
        GameState.addButton(130,20,100,40,206,false);
        GameState.addButton(80,70,80,60,203,false);
        GameState.addButton(80,240,80,60,204,false);
    }

    public static void initNameEntry()
    {
        GameState.playerName = "";
        GameState.cursorRow = 0;
        GameState.cursorColumn = 0;
        GameState.startNameEntry();
        final int Y_EDITOR = 75+40;

        GameLogic.showHint(Y_EDITOR,0,40);
        int key=0;
        GameState.clearKeys();
        // The keyboard is 4 rows of 9 buttons with ids 0..35 equal to row*9+column, the same index
        // used into keyboardChars.
        for(int i=0; i<4; i++)
		{
            for(int c=0; c<9; c++)
			{
			    GameState.addButton((7)+c*(GameState.keySize+7),(Y_EDITOR-40)+(i*(GameState.keySize+9)),(GameState.keySize+5),GameState.keySize+5,key++,false);
			}
		}
        // Button 201 confirms the name and 202 deletes a character.
        GameState.addButton(0,290,45,30,201,false);
        GameState.addButton(195,290,45,30,202,false);
        GameState.touchReleased = false;
    }

    private static void deleteLastChar()
    {
        // Copies every character but the last; an empty name stays empty because the loop runs
        // zero times.
        String s = "";
        for(int i=0; i<GameState.playerName.length()-1; i++)
        {
            s = s+GameState.playerName.charAt(i);
        }
        GameState.playerName = s;
    }

    public static void updateNameEntry()
    {
        // A key button id gives the column by %9 and the row by /9, so id 20 is row 2, column 2;
        // ids from 201 up select row 4.
        if( GameState.touchedButton!=null ) { if(GameState.touchedButton.id < 201) { GameState.cursorColumn = GameState.touchedButton.id %9; GameState.cursorRow = GameState.touchedButton.id/9; } else GameState.cursorRow = 4; }
        // Left and right wrap within the row and skip blank keys, whose character is a space.
        if(GameState.isKeyPressed(516)) { do { GameState.cursorColumn = (GameState.cursorColumn-1+9)%9; } while(GameState.keyboardChars[GameState.cursorRow*9+GameState.cursorColumn] == ' ');  GameState.playSound(20); }
        if(GameState.isKeyPressed(2049)) { do{ GameState.cursorColumn = (GameState.cursorColumn+1)%9; } while(GameState.keyboardChars[GameState.cursorRow*9+GameState.cursorColumn] == ' '); GameState.playSound(20); }
        if(GameState.isKeyPressed(130)) { do { GameState.cursorRow = (GameState.cursorRow-1+4)%4; } while(GameState.keyboardChars[GameState.cursorRow*9+GameState.cursorColumn] == ' '); GameState.playSound(20); }
        if(GameState.isKeyPressed(8200)) 
        { 
            do 
            { 
                // Down wraps from the last keyboard row to row 0, skipping blank keys in the
                // column.
                GameState.cursorRow = (GameState.cursorRow+1)%4; 
                if(GameState.cursorRow==4) GameState.cursorColumn = 1;
            } while(GameState.keyboardChars[GameState.cursorRow*9+GameState.cursorColumn] == ' '); 
            GameState.playSound(20); 
        }
        if(GameState.isKeyPressed(1040) || GameState.touchedButton!=null) 
        { 
            if(GameState.cursorRow==4)
            {
                // Confirming needs a released touch on 201 and a non-empty name; the name is saved
                // before returning to state 55.
                if(GameState.touchReleased && GameState.touchedButton.id == 201 && GameState.playerName.length()>0) /* if not empty */ { GameState.touchReleased = false; GameState.touchedButton=null; GameState.clearKeys(); GameState.savePlayerName(); GameState.returnTo(55); GameState.playSound(23); }
                if(GameState.touchedButton!=null && GameState.touchedButton.id==202)
                {
                    GameState.touchedButton=null; 
                    deleteLastChar();
                }
            }
            else
            {   
                GameState.touchedButton=null; 
                // The name holds at most 8 characters; at 8 the last one is replaced, so
                // "ABCDEFGH" plus K becomes "ABCDEFGK".
                if(GameState.playerName.length()>=8) deleteLastChar();
                GameState.playerName = ""+GameState.playerName+GameState.keyboardChars[GameState.cursorRow*9+GameState.cursorColumn];
                GameState.playSound(23);
            }
        }
        // Key code 262144 also confirms a non-empty name.
        if(GameState.isKeyPressed(262144)) { if(GameState.playerName.length()>0) /* if not empty */ { GameState.clearKeys(); GameState.savePlayerName(); GameState.returnTo(55); GameState.playSound(23); } }
        // Back key code 131072 or a released touch on 202 deletes the last character.
        if(GameState.isKeyPressed(131072) || (GameState.touchReleased && GameState.touchedButton!=null && GameState.touchedButton.id == 202)) 
        { 
            GameState.touchReleased = false; 
            GameState.touchedButton=null; 
            deleteLastChar();
        }
    }

    public static void drawNameEntry()
    {
        GameLogic.drawGradientBackground( 0 );
        GameState.drawScreenTitle(113,0,-1);
        
        final int EDITBOX_TOP       = 2*(0+20);
        GameState.fillBox(GameState.graphics, 40,EDITBOX_TOP,240-2*40,25, 0x366074);
        
        for(int i=0; i<GameState.playerName.length(); i++)
        { 
            // Each character is drawn in its own 20-pixel cell starting at x 40.
            GameState.drawText(""+GameState.playerName.charAt(i), 40+i*20+10,EDITBOX_TOP+5,0x5011,0);
        }
        
        // At the 8-character limit the cursor stays under the last character, which the next key
        // press replaces.
        int cursorPos = GameState.playerName.length()>=8? GameState.playerName.length()-1 : GameState.playerName.length();
        drawSprite(56,6,(long)GameState.getTick(), 40+cursorPos*20+10, EDITBOX_TOP+22);
        for(int row=0; row<4; row++)
        {
            for(int c=0; c<9; c++)
            {
                int style = 0;
                if(row==GameState.cursorRow && c==GameState.cursorColumn) style=9;
                    
                final char ch = GameState.keyboardChars[row*9+c];
                // Keys are drawn on a 25 by 27 pixel grid starting at 20, 80, inside boxes with a
                // red outline on the cursor key.
                final int x = 20+c*25;
                final int y = 80+row*27;
                
                if(row==4)
                {
                    String label = "";
                    if(c==1) label = GameState.getText(407); else
                    if(c==5) label = GameState.getText(549);
                    int labelStyle=0; if(row==GameState.cursorRow && c==GameState.cursorColumn) labelStyle=8; // selected
                    GameState.drawText(label,x,y,0x5010|labelStyle,0);
                }
                else
                {
                    Painter.setColor(GameState.graphics, 0x000000);
                    Painter.fillRect(GameState.graphics, x-7,y-1,15,14);
                    if(row==GameState.cursorRow && c==GameState.cursorColumn) Painter.setColor(GameState.graphics, 0xFF0000);
                    else Painter.setColor(GameState.graphics, 0x0089DC);
                    Painter.drawRect(GameState.graphics, x-7,y-1,15,14);
                    GameState.drawText(""+ch,x,y,0x1010|style,0);
                }
            }
        }
        
        GameLogic.drawOverlay();
        int rightSoftKey = -1;
        int leftSoftKey= -1;
        
        // Both soft keys are shown only when the name is not empty.
        if(GameState.playerName.length() > 0 ) { rightSoftKey = 549; }
        
        if(GameState.playerName.length() > 0 ) { leftSoftKey= 407; }
        
        GameState.drawSoftKeys(leftSoftKey,rightSoftKey);
    }

    public static void drawOptions()
    {
        GameLogic.drawGradientBackground( 0 );
        GameState.drawScreenTitle(116,0,-1);

        
        for(int i=0; i<2; i++)
        {
            // The two choices sit at x 70 and 170, and the one matching settingChoice gets a white
            // rounded frame.
            int x = 70+i*100;
            if(i == GameState.settingChoice) 
            {
                Painter.setColor(GameState.graphics, 0xFFFFFF);
                Painter.drawRoundRect( GameState.graphics, x-32, 67, 64+1, 64+1, 4,4 );
            }
            GameState.drawSprite(43,i,x,100);
        }
        
        GameLogic.drawOverlay();
        final int OK = 407;
        final int BACK = 408;
        GameState.drawSoftKeys(OK,BACK);
        
    }

    public static void initDateEntry()
    {
        // Buttons 0..2 select the three fields, 205 and 206 step the value down and up, 201
        // confirms and 202 goes back.
        for(int a=0;a<3;a++)
        {
            GameState.addButton(0+40,15+10+(a*55),0+160,48+5,a,false);
        }
        GameState.addButton(0,20,40,180,205,false);
        GameState.addButton(200,20,40,180,206,false);
        GameState.addButton(0,290,45,30,201,false);
        GameState.addButton(195,290,45,30,202,false);
        
        GameLogic.showHint(121,0,40);
           
        if(GameState.dateDigits == null) 
        {
            // dateDigits holds month digits at 0-1, day digits at 3-4 and year digits at 6-9, with
            // '.' separators at 2 and 5.
            GameState.dateDigits = new int[] {0,1,'.',0,1,'.',1,9,8,0};
        }
        // Bit 0x04 of saveData[394] means a date was saved before, and its ten digits at 383 to
        // 392 replace the defaults.
        if((GameState.saveData[394]&0x04)==0x04)
        {
            for(int i=0; i<10; i++) GameState.dateDigits[i] = (char)GameState.saveData[i+383];
        }
        // The fields are rebuilt from digits: dateValues[0] is the day, [1] the month and [2] the
        // four-digit year.
        GameState.dateValues[0] = GameState.dateDigits[3]*10+GameState.dateDigits[4];
        GameState.dateValues[1] = GameState.dateDigits[0]*10+GameState.dateDigits[1];
        GameState.dateValues[2] = 
        (GameState.dateDigits[6]*1000+GameState.dateDigits[7]*100+GameState.dateDigits[8]*10+GameState.dateDigits[9]);
        GameState.dateField = 0;
        GameState.touchReleased = false;
        
    }
        

    public static void updateDateEntry()
    {
        // A touch on a field button focuses that field, and the touch is consumed.
        if( GameState.touchedButton!=null ) { if(GameState.touchedButton.id < 201) { GameState.dateField = GameState.touchedButton.id; GameState.touchedButton = null; } }
        if(GameState.isKeyPressed(8200)) { GameState.dateField = (GameState.dateField+1)%3; GameState.playSound(20); }
        // Adding 2 under modulo 3 moves focus up one field with wraparound: field 0 goes to 2.
        if(GameState.isKeyPressed(130)) { GameState.dateField = (GameState.dateField+2)%3; GameState.playSound(20); } 
        // Key code 516 or button 205 lowers the focused value, and 2049 or 206 raises it, by one
        // per frame while held.
        if(GameState.isKeyHeld(516) || (GameState.touchedButton!=null && GameState.touchedButton.id==205)) { GameState.touchedButton=null; GameState.dateValues[GameState.dateField]--; GameState.playSound(20); }
        if(GameState.isKeyHeld(2049) || (GameState.touchedButton!=null && GameState.touchedButton.id==206)) { GameState.touchedButton=null; GameState.dateValues[GameState.dateField]++; GameState.playSound(20); }    
        
        
        // The digits saved on confirm are those normalised at the end of the previous frame,
        // because this block runs before the range checks.
        if(GameState.isKeyPressed(263184) || (GameState.touchedButton!=null && GameState.touchedButton.id==201 && GameState.touchReleased))
        { 
            GameState.touchReleased = false;
            GameState.touchedButton=null; 
            // An existing profile is cleared before a new one is created.
            if(GameState.hasBirthday()) { GameState.clearProfile(); }
            GameState.createProfile(); 
            GameState.playSound(20); 
            {  GameState.startMode = 4; if((GameState.saveData[394]&0x04)==0x04) GameState.startMode = 5;  GameState.saveData[394] |= 4; for(int i=0; i<10; i++) GameState.saveData[i+383] = (byte)GameState.dateDigits[i]; GameState.saveSettings(true); GameState.setMode(2); }
        }
        // Back returns to state 55 without saving the date.
        if(GameState.isKeyPressed(131072) || (GameState.touchedButton!=null && GameState.touchedButton.id==202)) 
        {
            GameState.touchedButton=null;
            GameState.returnTo(55);
            
        }
        int d = GameState.dateValues[0];
        int m = GameState.dateValues[1];
        int y = GameState.dateValues[2];
        int maxYear = GameState.getYear();
        int maxMonth = GameState.getMonth()+1;
        int maxDay = GameState.getDay();
        // The year is kept within 100 years of the current one, and any date after today is set to
        // today.
        if(y<maxYear-100) { y = maxYear-100; }
        if(y>maxYear || y==maxYear && m>maxMonth || y==maxYear && m==maxMonth && d>maxDay) { y = maxYear; m = maxMonth; d = maxDay; }
        // The month wraps, so 13 becomes 1 and 0 becomes 12.
        if(m > 12) m = 1;
        if(m < 1) m = 12;
        int monthDays = GameState.daysInMonth(y,m);
        // The day wraps within the month's length: day 32 of a 31-day month becomes 1, and day 0
        // becomes 31.
        if(d > monthDays ) d = 1;
        if(d < 1 ) d = monthDays;
        
        GameState.dateValues[0] = d;
        GameState.dateValues[1] = m;
        GameState.dateValues[2] = y;
        
        // The digits are refreshed from the normalised values, so day 7 is written as 0 and 7.
        GameState.dateDigits[3] = d/10;
        GameState.dateDigits[4] = d%10;
        GameState.dateDigits[0] = m/10;
        GameState.dateDigits[1] = m%10;
        GameState.dateDigits[6] = y/1000; 
        GameState.dateDigits[7] = (y%1000)/100;
        GameState.dateDigits[8] = (y%100)/10;
        GameState.dateDigits[9] = y%10;
        
    }

    public static void drawDateEntry()
    {
        GameLogic.drawGradientBackground( 0 );
        GameState.drawScreenTitle(117,0,-1);
        
        int largestSize=0;
        // The widest of the three field labels, plus 4 pixels, sets the label column width.
        for(int a=0;a<3;a++) largestSize=Math.max(largestSize,GameState.measureText(GameState.getText(1492 + a),4096));
        largestSize+=2+2;
        int rowWidth = 20+90+largestSize;
        
        // The row is centred in 240 pixels, and center is the middle of the 90-pixel value area
        // after a 20-pixel gap.
        int start   = (240-rowWidth)>>1;
        int center = start+largestSize+20+90/2;
        
        for(int a=0;a<3;a++)
        {
            int yp = 40+a*55;   
            
            final boolean hasFocus = GameState.dateField==a;
            GameState.fillRoundBox(start,yp-4,rowWidth,26,GameState.fieldColors[hasFocus ? 1 : 0]);
            
            String valueText = ""+GameState.dateValues[a+0];
            // The month is shown as its name, text 84+month-1, the same numbering formatDate uses.
            if(a==1) valueText = GameState.getText(84+GameState.dateValues[1]-1);
            
            GameState.drawText(GameState.getText(1492 + a),start+4,yp+2,4097,0);
            GameState.drawText(valueText,center,yp+1,20496,0);
            
            if(GameState.dateField==a)
            {
                // Arrows are drawn only beside the focused field, 8 pixels below the top of its
                // row.
                int arrowY = 48+a*55;
                drawSprite(56,2,GameState.frameCounter, center-135,arrowY);
                drawSprite(56,3,GameState.frameCounter, center+135-80,arrowY);
	    }
        }
        GameLogic.drawOverlay();

        int rightSoftKey = 408;
        int leftSoftKey = 407;
        GameState.drawSoftKeys(leftSoftKey,rightSoftKey);
                
    }


    
    public static void initRound()
    {
        GameState.addButton(0,290,45,30,201,false);
        GameState.addButton(195,290,45,30,202,false);
        GameState.touchReleased = false;
        GameState.roundState = 0;
        GameState.roundTicks=0; 
        // quizQuestion is an odd number in 125..223.
        GameState.quizQuestion = 0x7D+Rng.randomInt(0,0x31)*2;
        // never repeat the previous round
        while(GameState.lastQuizQuestion == GameState.quizQuestion) { GameState.quizQuestion = 0x7D+Rng.randomInt(0,0x31)*2;}
        // The question is remembered so the next round can avoid repeating it.
        GameState.lastQuizQuestion = (GameState.quizQuestion);
        GameState.hintState = 0;
        // The question's text box opens, and the selection marker stays hidden until input
        // arrives.
        GameLogic.openTextBox(122,0,0,25,60,130,140,4096,7);
        GameState.selectionHidden = true;
    }

};
