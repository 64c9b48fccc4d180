package oracle.imaging.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A content server address: machine name and port, and whether it is the connection's primary
 * machine or one of its secondaries. Secondaries are stored in the connection detail
 * "repository.secondaries" as "machine:port" entries separated by commas, e.g.
 * "ucm1.example.com:4444,ucm2.example.com:4444". Two addresses are equal when machine (ignoring
 * case) and port are.
 */
public class MachinePort
{
    public enum Type { PRIMARY, SECONDARY }

    private final String machineName;
    /**
     * Null when no port was given; getAuthority then writes the machine alone.
     */
    private final Integer port;
    private final Type type;

    /**
     * @param machineName the machine name
     * @param port the port as text; null or empty when none is given
     * @param type primary or secondary
     */
    public MachinePort(String machineName, String port, Type type)
    {
        this.machineName = machineName == null ? null : machineName.trim();
        // Blanks are trimmed; text that is not a number throws NumberFormatException, which fails
        // parseMachines for the whole list.
        this.port = port == null || port.trim().length() == 0 ? null : Integer.valueOf(port.trim());
        this.type = type;
    }

    /**
     * Reads a list of "machine:port" entries separated by commas; null or blank text gives an
     * empty list.
     */
    public static List<MachinePort> parseMachines(Type type, String machines)
    {
        List<MachinePort> result = new ArrayList<MachinePort>();
        if (machines != null)
        {
            // Blank entries, as in "a:1,,b:2" or after a trailing comma, are skipped.
            for (String entry : machines.split(","))
            {
                if (entry.trim().length() > 0)
                {
                    // The last colon splits, so "host:4444" gives "host" and 4444; an entry
                    // without a colon has no port.
                    int colon = entry.lastIndexOf(':');
                    result.add(colon < 0 ? new MachinePort(entry, null, type)
                                         : new MachinePort(entry.substring(0, colon), entry.substring(colon + 1), type));
                }
            }
        }
        return result;
    }

    /**
     * Writes addresses in the form parseMachines reads.
     */
    public static String createPersistenceString(Type type, Collection<MachinePort> machines)
    {
        StringBuilder sb = new StringBuilder();
        // No type is written; parseMachines gives every entry the type passed to it.
        for (MachinePort machine : machines)
        {
            if (sb.length() > 0)
            {
                sb.append(',');
            }
            sb.append(machine.getAuthority());
        }
        return sb.toString();
    }

    public String getMachineName()
    {
        return machineName;
    }

    public Integer getPort()
    {
        return port;
    }

    public Type getType()
    {
        return type;
    }

    /**
     * @return "machine:port", or the machine alone when there is no port
     */
    public String getAuthority()
    {
        return port == null ? machineName : machineName + ":" + port;
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof MachinePort))
        {
            return false;
        }
        MachinePort other = (MachinePort)o;
        // Type is left out, so a primary and a secondary at the same address are equal.
        return (machineName == null ? other.machineName == null : machineName.equalsIgnoreCase(other.machineName))
               && (port == null ? other.port == null : port.equals(other.port));
    }

    @Override
    public int hashCode()
    {
        // The machine is lower-cased so that names equal ignoring case hash alike.
        return (machineName == null ? 0 : machineName.toLowerCase().hashCode()) * 31 + (port == null ? 0 : port.hashCode());
    }

    @Override
    public String toString()
    {
        return type + " " + getAuthority();
    }
}
