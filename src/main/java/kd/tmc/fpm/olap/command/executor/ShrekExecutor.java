/*
 * Sends commands to the data cube service. A command the service rejects stops the operation with
 * a business exception, so the caller can mark its objects as not synced.
 */
package kd.tmc.fpm.olap.command.executor;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.OlapServer;
import kd.tmc.fpm.olap.command.ShrekSyncCommand;
import kd.tmc.fpm.olap.model.ShrekDimension;
import kd.tmc.fpm.olap.model.ShrekMember;

public class ShrekExecutor {

    private static final Log logger = LogFactory.getLog(ShrekExecutor.class);

    private ShrekExecutor() {
    }

    /**
     * The cube number and command type are checked before anything reaches the service. An
     * IllegalArgumentException raised while sending is logged with the cube number and rethrown as
     * a KDBizException carrying only its message text.
     */
    public static void execute(ShrekSyncCommand command) {
        if (command.getMetaDataNumber() == null || command.getCommandType() == null) {
            throw new KDBizException("shrek command without cube or command type");
        }
        try {
            switch (command.getCommandType()) {
                case SYNC_DIMENSION:
                    // Each dimension is sent in list order as its own syncDimension call. If one
                    // is rejected the loop stops, so earlier dimensions are already synced and
                    // later ones are never sent.
                    for (ShrekDimension dimension : command.getDimensionList()) {
                        List<OlapServer.Member> members = dimension.getMemberList().stream()
                                .map(ShrekExecutor::toOlapMember)
                                .collect(Collectors.toList());
                        OlapServer.syncDimension(command.getMetaDataNumber(), dimension.getNumber(), dimension.getName(), members);
                    }
                    break;
                // Any command type without a case above is refused here rather than ignored.
                default:
                    throw new KDBizException("unsupported shrek command " + command.getCommandType());
            }
        } catch (IllegalArgumentException e) {
            logger.error("[ShrekExecutor] command rejected, cube=" + command.getMetaDataNumber(), e);
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * A field-for-field copy into the service's member type; a null parent number is passed on
     * unchanged.
     */
    private static OlapServer.Member toOlapMember(ShrekMember member) {
        return new OlapServer.Member(member.getNumber(), member.getName(), member.getParentNumber());
    }
}
