/*
 * Stand-in for the host platform (not its code): runs an operation on bills the way the host does.
 * The plug-ins bound to entity.operation in /operations.properties are made and called in turn:
 * onPreparePropertys, onAddValidators, every validator (bills with an error are dropped),
 * beforeExecuteOperationTransaction, beginOperationTransaction, the store of the bills for save
 * and submit, and afterExecuteOperationTransaction. A KDBizException fails the operation with its
 * message; before the store, nothing is stored. Each operation run is recorded in Store.OPERATIONS.
 */
package kd.bos.servicehelper.operation;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.exception.KDBizException;
import standin.Store;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
            OperateOption option) {
        List<Object> ids = new ArrayList<>();
        Map<String, Object> fields = new LinkedHashMap<>();
        for (DynamicObject dataEntity : dataEntities) {
            ids.add(dataEntity.getPkValue());
            dataEntity.getValues().keySet().forEach(name -> fields.put(name, name));
        }
        Store.OPERATIONS.add(new Object[] {operationKey, entityNumber, ids});
        OperationResult result = new OperationResult();
        Store.THREAD_CACHE.clear();
        try {
            List<AbstractOperationServicePlugIn> plugIns = plugIns(entityNumber, operationKey);
            for (AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.initialize(new MainEntityType(entityNumber, fields), option, result);
                // The field keys that plug-ins add here are never read; the bills go on whole, as
                // they were passed in, where the host loads the named fields.
                plugIn.onPreparePropertys(new PreparePropertysEventArgs(new ArrayList<>()));
            }
            AddValidatorsEventArgs validatorsArgs = new AddValidatorsEventArgs();
            plugIns.forEach(plugIn -> plugIn.onAddValidators(validatorsArgs));
            DynamicObject[] passed = validate(validatorsArgs.getValidators(), dataEntities, operationKey, option, result);
            if (passed.length > 0) {
                plugIns.forEach(plugIn -> plugIn.beforeExecuteOperationTransaction(new BeforeOperationArgs(passed)));
                plugIns.forEach(plugIn -> plugIn.beginOperationTransaction(new BeginOperationTransactionArgs(passed)));
                for (DynamicObject dataEntity : passed) {
                    // Only save and submit store the bills. For any other key the bills still pass
                    // every event and count as successes, but nothing is stored and no field such
                    // as a status is set here.
                    if ("save".equals(operationKey) || "submit".equals(operationKey)) {
                        Store.save(entityNumber, dataEntity);
                    }
                    result.getSuccessPkIds().add(dataEntity.getPkValue());
                }
                plugIns.forEach(plugIn -> plugIn.afterExecuteOperationTransaction(new AfterOperationArgs(passed)));
            }
        } catch (KDBizException e) {
            result.setMessage(e.getMessage());
            result.addErrorInfo(new OperateErrorInfo(null, e.getMessage(), ErrorLevel.Error));
        } finally {
            Store.THREAD_CACHE.clear();
        }
        result.setSuccess(result.getAllErrorInfo().isEmpty());
        return result;
    }

    private static DynamicObject[] validate(List<AbstractValidator> validators, DynamicObject[] dataEntities,
            String operationKey, OperateOption option, OperationResult result) {
        ExtendedDataEntity[] extended = new ExtendedDataEntity[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            extended[i] = new ExtendedDataEntity(dataEntities[i], i);
        }
        Set<Integer> failed = new TreeSet<>();
        for (AbstractValidator validator : validators) {
            validator.initialize(extended, operationKey, option);
            validator.validate();
            List<ValidationErrorInfo> errors = validator.getValidateResult().getAllErrorInfo();
            if (!errors.isEmpty()) {
                result.getValidateResult().getValidateErrors().add(validator.getValidateResult());
            }
            errors.forEach(error -> failed.add(error.getDataEntityIndex()));
        }
        List<DynamicObject> passed = new ArrayList<>();
        for (int i = 0; i < dataEntities.length; i++) {
            if (!failed.contains(i)) {
                passed.add(dataEntities[i]);
            }
        }
        return passed.toArray(new DynamicObject[0]);
    }

    private static List<AbstractOperationServicePlugIn> plugIns(String entityNumber, String operationKey) {
        Properties settings = new Properties();
        try (InputStream in = OperationServiceHelper.class.getResourceAsStream("/operations.properties")) {
            settings.load(in);
            List<AbstractOperationServicePlugIn> plugIns = new ArrayList<>();
            for (String name : settings.getProperty(entityNumber + "." + operationKey, "").split(",")) {
                if (!name.isBlank()) {
                    // A new plug-in instance is made on each run, in the order the names are
                    // listed.
                    plugIns.add((AbstractOperationServicePlugIn) Class.forName(name.trim()).getDeclaredConstructor().newInstance());
                }
            }
            return plugIns;
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("cannot load the plug-ins of " + entityNumber + "." + operationKey, e);
        }
    }
}
