/*
 * Runs named administrator queries against a system and records each outcome in its state. A
 * static block registers every query as a MapCommand in a shared map keyed by command string. Each
 * entry delegates to the static generalCmds, which becomes the SAX or JDOM implementation when
 * getInstance first builds the singleton through generator. launchGetDataAsMapCommand looks up the
 * key and runs the entry through CommCommand's retry logic. It then records a failure for the key
 * on a null result, or clears it otherwise.
 */
package com.obtaren.core.communication;

import com.obtaren.core.MsmsException;
import com.obtaren.core.cmds.GeneralCommandsJDOM;
import com.obtaren.core.cmds.GeneralCommandsSAX;
import com.obtaren.core.cmds.IGeneralCommands;
import com.obtaren.core.common.Constants;
import com.obtaren.core.communication.socket.UnrecoverableNetworkProblemException;
import com.obtaren.core.state.SystemState;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class AdministratorCmd {

    /**
     * Thrown by command delegates. CommCommand treats it as a reason to retry and checks its cause
     * to decide whether to stop early.
     */
    public static class CommandFailedException extends MsmsException {

        private static final long serialVersionUID = -6523540338237914637L;

        public CommandFailedException(String message) {
            super("Command Failed", message);
        }

        public CommandFailedException(String message, Throwable cause) {
            super(message, null, cause);
        }

        @Override
        public EXCEPTION_CODE getCode() {
            return EXCEPTION_CODE.COMMAND_FAILED;
        }

    }

    private final static Logger log = Logger.getLogger(AdministratorCmd.class);

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built instance
     * to other threads.
     */
    private static volatile AdministratorCmd m_Instance = null;

    /**
     * Read only when generator builds the instance, so changing it afterwards does not switch
     * implementations.
     */
    public static boolean isSAXImplementation = true; //true - SAX implementation

    public static abstract class AdministratorBuilder {
        abstract protected AdministratorCmd generate();
    }

    /**
     * Replaceable; whichever builder is set decides what getInstance returns. Only this builder
     * assigns generalCmds.
     */
    public static AdministratorBuilder generator = new AdministratorBuilder() {
        
        @Override
        public AdministratorCmd generate() {
            return new AdministratorCmd() {
                
                {   
                    // The instance initializer writes the static generalCmds, so the choice
                    // applies to every registered command.
                    if (isSAXImplementation)
                    {
                        log.info("Admin command is using SAX implementation.");
                        generalCmds = new GeneralCommandsSAX();
                    } else
                    {
                        log.info("Admin command is using JDOM implementation.");
                        generalCmds = new GeneralCommandsJDOM();
                    }
                    
                }
            };
        }
    };
    
    

    static {

        // Most keys end in a space and must be passed to launchGetDataAsMapCommand exactly like
        // that; "default_admin_password_check" and "help" have no space.
        new MapCommand("version_get ", new CommCommand.ICommand<Map<String, String>>() {
            @Override
            public Map<String, String> call(SystemState system) throws CommandFailedException {
                return generalCmds.getMachineVersion(system);
            }
        });

        new MapCommand("user_authenticate ", new CommCommand.ICommand<Map<String, String>>() {
            @Override
            public Map<String, String> call(SystemState system) throws CommandFailedException {
                return generalCmds.checkUserAuthentication(system, system.getUsername());
            }
        }) {
            // Allows two retries instead of the default one.
            protected int getNRetrys(SystemState system) {
                return 2;
            };
        };

        new MapCommand("default_admin_password_check", new CommCommand.ICommand<Map<String, String>>() {
            @Override
            public Map<String, String> call(SystemState system) throws CommandFailedException {
                // Checks whether the fixed default admin credentials are accepted by the system.
                return generalCmds.checkSpecificUserAuthentication(system, "admin", "adminadmin");
            }
        });

        new MapCommand("system_time_get ", new CommCommand.ICommand<Map<String, String>>() {
            @Override
            public Map<String, String> call(SystemState system) throws CommandFailedException {
                return generalCmds.getMachineTime(system);
            }
        });

        new MapCommand("time_list ", new CommCommand.ICommand<Map<String, String>>() {
            @Override
            public Map<String, String> call(SystemState system) throws CommandFailedException {
                return generalCmds.getTimeZone(system);
            }
        });

        new MapCommand("config_get ", new CommCommand.ICommand<Map<String, String>>() {
            @Override
            public Map<String, String> call(SystemState system) throws CommandFailedException {
                return generalCmds.getMachineConfig(system);
            }
        });

        new MapCommand("defs_get ", new CommCommand.ICommand<Map<String, String>>() {
            @Override
            public Map<String, String> call(SystemState system) throws CommandFailedException {
                return generalCmds.getMachineConfiguration(system);
            }
        });

        new MapCommand("module_type_list ", new CommCommand.ICommand<Map<String, String>>() {
            @Override
            public Map<String, String> call(SystemState system) throws CommandFailedException {
                return generalCmds.getMachineModulesConfigurations(system);
            }
        });

        new MapCommand(Constants.STATUS_GET[0], new CommCommand.ICommand<Map<String, String>>() {
            @Override
            public Map<String, String> call(SystemState system) throws CommandFailedException {
                return generalCmds.getMachineStatus(system);
            }
        });

        new MapCommand("help", new CommCommand.ICommand<Map<String, String>>() {
            @Override
            public Map<String, String> call(SystemState system) throws CommandFailedException {
                return generalCmds.getCommandsAccessControl(system);
            }
        });

        new MapCommand("designate_msm_user_get ", new CommCommand.ICommand<Map<String, String>>() {
            @Override
            public Map<String, String> call(SystemState system) throws CommandFailedException {
                return generalCmds.getDesignateRobotUser(system);
            }
        }) {
            protected int getNRetrys(SystemState system) {
                return 2;
            };
        };

        new MapCommand("vpd_config_get ", new CommCommand.ICommand<Map<String, String>>() {
            @Override
            public Map<String, String> call(SystemState system) throws CommandFailedException {
                return generalCmds.getMachineVPDConfig(system);
            }
        });

        new MapCommand("identity_get ", new CommCommand.ICommand<Map<String, String>>() {
            @Override
            public Map<String, String> call(SystemState system) throws CommandFailedException {
                return generalCmds.getIdentityGet(system);
            }
        });
    }

    /**
     * The outer check skips locking once the instance exists. The inner check stops two threads
     * that both saw null from each generating an instance.
     */
    public static AdministratorCmd getInstance() {
        if (m_Instance == null)
            synchronized (AdministratorCmd.class) {
                if (m_Instance == null)
                    m_Instance = generator.generate();
            }
        return m_Instance;
    }

    /**
     * Null until the default generator builds the instance, so getInstance must run before any
     * command is launched.
     */
    protected static IGeneralCommands generalCmds = null;

    /**
     * Each constructor call registers the new command in the static map, and a later command with
     * the same key replaces the earlier one. toString gives the key between bars for log lines.
     */
    private static class MapCommand extends CommCommand<Map<String, String>> {
        static Map<String, MapCommand> map = new HashMap<String, MapCommand>();
        private String command;
        public MapCommand(String command,ICommand<Map<String, String>> delegate) {
            super(delegate);
            map.put(command, this);
            this.command = "MapCommand |"+command+"|";
        }
        @Override
        protected Logger getLogger() {
            return log;
        }
        @Override
        public String toString() {
            return command;
        }
    }

    /**
     * An unknown key gives null, and so does a command whose retries all failed; both are recorded
     * as failures. An UnrecoverableNetworkProblemException from doIt leaves this method before
     * anything is recorded.
     */
    public Map<String, String> launchGetDataAsMapCommand(SystemState system, String command) throws UnrecoverableNetworkProblemException {
        Map<String, String> res;
        if (MapCommand.map.containsKey(command))
            res = MapCommand.map.get(command).doIt(system);
        else
            res = null;
        recordCommandSuccessOrFailure(system, command, res);
        return res;
    }

    /**
     * A null result adds the command to the system's failures; any non-null map, even an empty
     * one, removes it.
     */
    public static void recordCommandSuccessOrFailure(SystemState system, String command, Map<String, String> res) {

        if (res == null)
            system.addFailure(command);
        else
            system.removeFailure(command);

    }

}
