package es.lorlavan.paysys.Operative.Managers;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

class TerminalPermissions {



    /**
     * Checks a single service by wrapping it in a one-element list.
     */
    protected static boolean hasPermission(RedCLSTerminalData terminal, String service){
        return hasAllPermissions(terminal, Arrays.asList(service));
    }



    /**
     * Valida que un terminal tenga todos los permisos indicados.
     *
     * @param terminal Datos del terminal y sus permisos.
     * @param permissions Permisos que debe cumplir el terminal.
     * @return true si el terminal tiene todos los permisos indicados.
     */
    protected static boolean hasAllPermissions(RedCLSTerminalData terminal, List<String> permissions){
        // An empty permissions list returns true. A null terminal or a null service list throws,
        // and so does a null entry in the terminal's list.
        boolean bAllPermissions = true;

        List<String> terminalPermissions = terminal.getServices();
        for(Iterator<String> iterator = permissions.iterator(); iterator.hasNext(); ) {
            String permission = iterator.next();
            boolean bCurrentPermission = false;
            Iterator<String> it = terminalPermissions.iterator();
            while(it.hasNext()){
                String terminalPermission = it.next();
                // The comparison is an exact, case-sensitive equals, and the first missing
                // permission ends the outer loop with false.
                if(terminalPermission.equals(permission)){
                    bCurrentPermission = true;
                    break;
                }
            }
            if(bCurrentPermission){
                continue;
            }
            bAllPermissions = false;
            break;
        }
        return bAllPermissions;
    }
}
