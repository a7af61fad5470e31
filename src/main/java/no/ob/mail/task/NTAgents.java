/*
 * Abstract agent for list-driven editors: subclasses map a list position to a stored row to
 * delete, identify or save it.
 */
package no.ob.mail.task;

import android.content.Context;

import java.util.Calendar;

import no.ob.mail.Agents;

public abstract class NTAgents extends Agents
{
	protected NTAgents(Context context)
	{
		super(context);
	}

	public abstract void delete(int position);
	public abstract int getId(int position);
	public abstract void save(int position, String mName,
					int category, int priority, Calendar start, Calendar stop, String mText);
}
