/*
 * Tracks a monitored system's connection state with a transition table that a static block builds
 * once, keyed by current state and event. Each instance starts in START. transition looks up the
 * next state and ignores, with a warning, any pair missing from the table. The status text for a
 * state comes from a per-state function, some fixed and some read from the system.
 */
package com.obtaren.core.state;

import com.obtaren.core.common.util.Pair;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class MonitoringState {
	final static Logger log = Logger.getLogger(MonitoringState.class);
	
	public enum Transition {
		START_LOADING, // first load event
		SUSPEND, // will not monitor system
		RESUME, // will monitor system again
		LOADING_PROGRESS, // sub-loading event
		LOADING_FINISHED, // end loading event
		ERROR,
		PROBLEM,
		RESET,
		RESET_PW,
		NO_PASSWORD
	}
	
	interface IStatuser {
		String get(SystemState sys);
	}
	
	public enum State {
		START(new IStatuser(){ public String get(SystemState sys) {return "no connection";} }),
		LOADING(new IStatuser(){ public String get(SystemState sys) {return "Loading...";} }),
		SUSPENDED(new IStatuser(){ public String get(SystemState sys) {return "Suspended";} }),
		ERROR(new IStatuser(){ public String get(SystemState sys) {return sys.getSystemConnectionStatus();} }),
		LOADED(new IStatuser(){ public String get(SystemState sys) {return sys.getSystemStatus();} }),
		PROBLEM(new IStatuser(){ public String get(SystemState sys) {return sys.getSystemConnectionStatus();} }),
		NO_PASSWORD(new IStatuser(){ public String get(SystemState sys) {return "Authentication Failure";} });
		
		private IStatuser getter;
		State(IStatuser getter){
			this.getter = getter;
		}
		
		String getStatusString(SystemState sys){
			return getter.get(sys);
		}
	}
	
	/**
	 * A later add overwrites an earlier one for the same pair, so the order of the static block
	 * decides the final table.
	 */
	static Map<Pair<State,Transition>,State> automaton = new HashMap<Pair<State,Transition>,State>();
	static {
		add(State.START, Transition.START_LOADING,      State.LOADING);
		add(State.LOADING, Transition.LOADING_PROGRESS, State.LOADING);
		add(State.LOADING, Transition.LOADING_FINISHED, State.LOADED);
		
		add(State.SUSPENDED, Transition.RESUME, State.START);
		
		// These events are accepted from every state, including LOADED, which has no other exits.
		for (State s : State.values()){
			add(s, Transition.RESET, 		State.START);
			add(s, Transition.RESET_PW,	 	State.START);
			add(s, Transition.ERROR, 		State.ERROR);
			add(s, Transition.PROBLEM, 		State.PROBLEM); // may receive on start
			add(s, Transition.SUSPEND, 		State.SUSPENDED);
			add(s, Transition.NO_PASSWORD, 	State.NO_PASSWORD);
		}
		
		// ERROR absorbs every event, and the following lines restore its exits; for example, ERROR
		// with START_LOADING stays ERROR, while ERROR with RESET goes back to START.
		for (Transition t : Transition.values())
			add(State.ERROR,   t,               State.ERROR);
		add(State.ERROR,   Transition.RESET_PW,      State.START);
		add(State.ERROR,   Transition.RESET,         State.START);
		
		add(State.PROBLEM,  Transition.SUSPEND,         State.SUSPENDED);
		// Without these two lines ERROR would ignore SUSPEND and NO_PASSWORD, because the loop
		// above mapped them back to ERROR.
		add(State.ERROR,  Transition.SUSPEND,         State.SUSPENDED);
		add(State.ERROR,  Transition.NO_PASSWORD,      State.NO_PASSWORD);
		
	}
	
	private static final void add(State s, Transition t, State ns){
		automaton.put(new Pair<State, Transition>(s, t), ns);
	}
	
	
	private State state;
	private SystemState sys;
	
	public MonitoringState(SystemState sys){
		 this.sys = sys;
		 state = State.START;
	}
	
	public synchronized void transition(Transition t){
		// Example: LOADING with LOADING_FINISHED yields LOADED; SUSPENDED with START_LOADING has
		// no entry, so the state stays SUSPENDED.
		State ns = automaton.get(new Pair<State, Transition>(state, t));
		if (ns == null){
			log.warn("can't transition from |"+state+"| with |"+t+"|");
			return;
		}
		log.info(" }}}}}}}}}}}}}}}}}}}"+"["+sys.getMachineId()+"]" + " " + state + " -> " + ns + "         ( "+t+" )");
		state = ns;
	}
	
	/**
	 * ERROR and PROBLEM report the system's connection status, LOADED reports its system status,
	 * and the other states give fixed text.
	 */
	public String getStatus(){
		return state.getStatusString(sys);
	}
	
	public State getState(){
		return state;
	}
}
