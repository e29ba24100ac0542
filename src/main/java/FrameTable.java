/*
 * Keeps a shared, static name-to-frame map and a most-recent-first list of up to ten frame names,
 * so the frame last worked with can be restacked on top and given focus. Every public method
 * funnels into the one synchronized doAction, which switches on an action code and is the only
 * place the map and list are read or written. The constructor must run first: it creates the map
 * and registers the main frame. Until then get returns null, and put, remove and the push calls
 * skip the map.
 */
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;

/************************   FrameTable    *****************************/
/**
 *   This lists all present frames.  It is intended to keep track of them so that
 *      only the one that the user is working with stays in front.
 */
//++++++++++++++++++++++++++++++++++++++++++++++++++++++++


class FrameTable
{
	/**
	 * Values are stored as Object, but every read casts them to SqGlassFrame, so only such frames
	 * should be put here.
	 */
	private static HashMap<String, Object> frameTable;
	private static final String mainString = "Main";

	private static final int PUT =			0;
	private static final int GET =			1;
	private static final int REMOVE =		2;
	private static final int LOSEALLFOCUS =	3;
	private static final int PUSHONTOLIST =	4;
	private static final int TOFRONTREVERSEORDER =	5;
	private static final int CHECKANYFOCUS =	6;

	private static final int FRAMENAMELISTLENGTH =	10;
	/**
	 * Index 0 holds the most recently pushed name and later slots hold older names. A push drops
	 * whatever was in the last slot.
	 */
	private static String[] frameNameList =	new String[FRAMENAMELISTLENGTH];

	private static boolean anyHasFocus =	false;
//============================

public FrameTable(SqGlassFrame mainFrame)
{
	frameTable =	new HashMap<String, Object>();
	put(mainString, mainFrame);
}
//============================

public void put(String frameName, Object frame)
{
	if (frameTable != null)	doAction(frameName, frame, PUT);
	pushOnToList(frameName);
}
//============================

public void remove(String frameName)
{
	if (frameTable != null)	doAction(frameName, null, REMOVE);
}
//============================

public static SqGlassFrame get(String frameName)
{
	if (frameTable != null)	return doAction(frameName, null, GET);

	return null;
}
//============================

public void toFrontReverseOrder(String frameName)
{
	// Pushing first puts this name at index 0, so the reverse-order pass raises it last and it
	// ends on top.
	pushOnToList(frameName);

	if (frameTable != null)	doAction(frameName, null, TOFRONTREVERSEORDER);
}
//============================

public void pushOnToList(String frameName)
{
	if (frameTable != null)	doAction(frameName, null, PUSHONTOLIST);
}
//============================

public void loseAllFocus()
{
	doAction(null, null, LOSEALLFOCUS);
}
//============================

public boolean checkAnyFocus()
{
	doAction(null, null, CHECKANYFOCUS);
	return anyHasFocus;
}

//++++++++++++++++++++++++++++++++++++++++++++++++++++++++
// All direct accesses to the variables that point to arrays end up here.
//++++++++++++++++++++++++++++++++++++++++++++++++++++++++

private static synchronized SqGlassFrame doAction(String name,
							Object mm, int actionKey)
{
	SqGlassFrame nextFrame;

	try
	{
	Iterator<String> keySetIterator = frameTable.keySet().iterator();
	nextFrame =	null;

	switch (actionKey)
		{
		case PUT:
			frameTable.put(name, mm);
			return null;

		case GET:
			return (SqGlassFrame)frameTable.get(name);

		case REMOVE:
			frameTable.remove(name);

			// If the removed frame was the most recent one, focus passes to the next most recent,
			// if that name is still mapped.
			if ( (frameNameList[0] != null) && frameNameList[0].equals(name)
					&& (frameNameList[1] != null) )
				{
				nextFrame =	(SqGlassFrame)frameTable.get(frameNameList[1]);
				if (nextFrame != null)	nextFrame.gainedFocus();
				}

			// Matching slots are only nulled, not closed up; the next push compacts the gaps.
			for (int i = 0; i < FRAMENAMELISTLENGTH; i++)
				{
				if (frameNameList[i] != null)
					if ( frameNameList[i].equals(name) )	frameNameList[i] = null;
				}
			return null;

		case LOSEALLFOCUS:
			while (keySetIterator.hasNext())
				{
				nextFrame = (SqGlassFrame)
					frameTable.get(keySetIterator.next());
				if (nextFrame != null)	nextFrame.lostFocus();
				}
			return null;

		case PUSHONTOLIST:
			if (name == null)	return null;

			boolean doThePush = false;
			if (frameNameList[0] == null)	doThePush = true;
			else if (!frameNameList[0].equals(name))	doThePush = true;

			if (doThePush)
				{
				// A push shifts every name one slot down, losing slot 9 and blanking any older
				// copy of the new name. For example, [A,B,C] pushed with C becomes [A,A,B] before
				// slot 0 is set, giving [C,A,B]. Pushing the name already at the front skips the
				// shift.
				for (int i = FRAMENAMELISTLENGTH - 1; i > 0; i--)
					{
					frameNameList[i] =	frameNameList[i-1];
					if (frameNameList[i] != null)
						if (frameNameList[i].equals(name))	frameNameList[i] = null;
					}
				}
			frameNameList[0] = name;

			// Now make sure that there are no duplicate pointers
			for (int i = 1; i < FRAMENAMELISTLENGTH - 1; i++)
				{
				for (int j = i + 1; j < FRAMENAMELISTLENGTH; j++)
					{
					if (frameNameList[j] == null)	continue;
					if (frameNameList[i] == null)	continue;
					if (frameNameList[j].equals(frameNameList[i]) )
							frameNameList[j] = null;
					}
				}

			// Now shift the array to close up the gaps left by nulls
			int k = 1;
			// Compacts slots 1 onward so that non-null names follow slot 0 without gaps and the
			// tail is null.
			for (int i = 1; i < FRAMENAMELISTLENGTH; i++)
				{
				if (frameNameList[i] != null)
					frameNameList[k++] =	frameNameList[i];
				}
			while (k < FRAMENAMELISTLENGTH)	frameNameList[k++] = null;
			return null;

		case TOFRONTREVERSEORDER:
			// Walks from oldest to newest, raising each visible frame, so the most recent ends in
			// front.
			for (int i = FRAMENAMELISTLENGTH - 1; i >= 0; i--)
				{
				if (frameNameList[i] != null)
					{
					nextFrame =
							(SqGlassFrame)frameTable.get(frameNameList[i]);
					if (nextFrame != null)
						{
						if (nextFrame.isVisible())	nextFrame.toFront();
						}
					}
				}

			// nextFrame now holds the lookup for the lowest non-null slot, normally slot 0. If
			// that name is not in the map, nextFrame is null and no frame gets focus.
			if (nextFrame != null)
				{
				if (nextFrame.isVisible())
					{
					nextFrame.gainedFocus();
					nextFrame.setDoIHaveFocus(true);
					}
				}
			return null;

		case CHECKANYFOCUS:
			anyHasFocus =	false;
			while (keySetIterator.hasNext())
				{
				nextFrame = (SqGlassFrame)
							frameTable.get(keySetIterator.next());
				if (nextFrame != null)
					{
					if (nextFrame.doIHaveFocus())
						{
						anyHasFocus =	true; // success.  short loop
						return null;
						}
					}
				}

			//anyHasFocus is false if you get here
			return null;

			}  // end switch
	}
	catch (ConcurrentModificationException excp)
		{
		// The frame table changed during iteration; ignore
		}
	// Reached when a ConcurrentModificationException interrupts a map scan, or when the code
	// matches no case. In the focus check, anyHasFocus then stays false.
	return null;

}  // end of doAction() code
}  // end class FrameTable
