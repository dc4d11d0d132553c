/*
 * Checks the payee account text of a payment bill on submit: an account with a blank in it is
 * refused, with one error per bill that names the bill and each such account.
 */
package kd.fi.fr.opplugin.validator;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.fr.helper.GLReimPayBillCommonHelper;

/**
 * @Description: 收款账号文本校验器
 */
public class GLReimPayBillStringValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (final ExtendedDataEntity dataEntity : this.dataEntities) {
            final List<String> blankAccounts = new ArrayList<>();
            for (final String account : GLReimPayBillCommonHelper.getPayeeAccounts(dataEntity.getDataEntity())) {
                if (account.chars().anyMatch(Character::isWhitespace)) {
                    blankAccounts.add(account);
                }
            }
            if (!blankAccounts.isEmpty()) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("单据【%1$s】的收款账号“%2$s”含有空格，请删除空格。",
                        "GLReimPayBillStringValidator_0", "fi-fr-opplugin", new Object[0]), dataEntity.getBillNo(), String.join("”、“", blankAccounts)));
            }
        }
    }
}
