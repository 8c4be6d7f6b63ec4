/*
 * Checks and reports on "fpm_report" data locks. The validators try to take the "lockMainReport"
 * group lock on main report ids and always release whatever they got, so they only test whether a
 * report is occupied and never keep it locked. The name lookups read the lock info for an id,
 * group and entity key, then resolve the holder to a user name. They use the stored name first and
 * otherwise look the user id up through the user service.
 */
package kd.tmc.fpm.business.helper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.common.helper.StringHelper;

import org.apache.commons.collections4.MapUtils;

public class ReportMutexHelper {

	public static final Log logger = LogFactory.getLog(ReportMutexHelper.class);


	/**
	 * 校验主报表所有数据连是否被占有
	 * 尝试对主报表加锁，校验后释放加锁成功的锁
	 */
	public static boolean mainReportLockValidator(Long mainReportId) {
		//将单个主报表加入集合中加锁
		List<String> reportIdS = new ArrayList<>(1);
		// 保存加锁成功与加锁失败的主报表ID
		List<String> requestSuccessIds = new ArrayList<>(1);
		List<String> requestFailIds = new ArrayList<>(1);
		reportIdS.add(mainReportId.toString());
		try {
			// 对主报表加锁并获取加锁情况
			Map<String, Boolean> request = MutexServiceHelper.batchRequest(reportIdS, "fpm_report", "lockMainReport");
			for (Map.Entry<String, Boolean> entry : request.entrySet()) {
				String key = entry.getKey();
				if (entry.getValue()) {
					requestSuccessIds.add(key);
				} else {
					requestFailIds.add(key);
				}
			}
			// Returns true when at least one lock attempt failed, which means the report is held
			// elsewhere. Returns false when every attempt succeeded. With a single id, a failed
			// request for that id gives true.
			if (requestFailIds.size() <= 0) {
				return false;
			}
			return true;
		}finally {
			// finally中解锁加锁成功的主报表ID
			MutexServiceHelper.batchRelease(requestSuccessIds, "fpm_report", "lockMainReport");
		}
	}


	/**
	 * 批量校验主报表所有数据连是否被占有
	 * 同时对多个主报表加锁，返回加锁结果，加锁成功的锁会在返回前释放
	 */
	public static Map<Long, Boolean> batchMainReportLockValidators(Collection<Long> mainReportIds) {
		Map<Long, Boolean> result = new HashMap<>(mainReportIds.size());
		//将主报表ID转为字符串集合加锁
		List<String> reportIdS = mainReportIds.stream().map(String::valueOf).collect(Collectors.toList());
		// Keys come back as strings and are parsed back to Long. True marks reports that were
		// free, and false marks those already held. The finally block releases only true entries,
		// and if batchRequest throws, result is empty and nothing is released.
		try {
			// 同时对多个主报表加锁并获取加锁情况
			Map<String, Boolean> request = MutexServiceHelper.batchRequest(reportIdS, "fpm_report", "lockMainReport");
			for (Map.Entry<String, Boolean> entry : request.entrySet()) {
				result.put(Long.valueOf(entry.getKey()), entry.getValue());
			}
		}finally {
			// finally中解锁加锁成功的主报表ID
			List<String> requestSuccessIds = result.entrySet().stream().filter(Map.Entry::getValue).map(entry -> entry.getKey().toString()).collect(Collectors.toList());
			MutexServiceHelper.batchRelease(requestSuccessIds, "fpm_report", "lockMainReport");
		}
		return result;
	}

	/**
	 * 按照呈现方式，批量获取数据连被谁占用
	 * @param dataIds 主报表id或维度id
	 * @param opKey 操作标识
	 * @param entityKey 报表标识
	 * @return key:id value:userName
	 */
	public static Map<String, String> batchGetMutexUserNameByOpKey(Collection<String> dataIds, String opKey, String entityKey) {
		Map<String, String> result = new HashMap<>(dataIds.size());
		// opKey is passed unchanged as the group, unlike getMutexUserNameByOpKey, which prefixes
		// "op_". Duplicate ids collapse into a single map entry.
		for (String dataId : dataIds) {
			result.put(dataId, getMutexUserName(dataId,opKey,entityKey));
		}
		return result;
	}

	/**
	 * 按照呈现方式，获取数据连被谁占用
	 * @param dataId 主报表id或维度id
	 * @param opKey 操作标识
	 * @param entityKey 报表标识
	 * @return 占用用户名称
	 */
	public static String getMutexUserNameByOpKey(String dataId, String opKey, String entityKey) {
		// The group is "op_" plus opKey, so an opKey of "submit" looks up group "op_submit".
		return getMutexUserName(dataId,"op_"+opKey,entityKey);
	}

	/**
	 * 按照分区获取被哪个用户占用
	 * @param dataId 主报表id或维度id
	 * @param group 分区
	 * @param entityKey 报表标识
	 * @return 占用用户名称
	 */
	public static String getMutexUserName(String dataId, String group, String entityKey) {
		Map<String, String> mutexUserInfo = getMutexUserInfo(dataId,group,entityKey);
		if (MapUtils.isEmpty(mutexUserInfo)) {
			return "";
		}
		// The name stored in the lock info wins. Only when it is empty is the userid parsed as a
		// long and resolved through the user service. Every empty stage returns "" rather than
		// null.
		String name = mutexUserInfo.get("name");
		if(EmptyUtil.isNoEmpty(name)) {
			return name;
		}
		String userid = mutexUserInfo.get("userid");
		if (StringUtils.isEmpty(userid)) {
			return "";
		}
		Map<String, Object> userInfo = UserServiceHelper.getUserInfoByID(Long.parseLong(userid));
		if (MapUtils.isEmpty(userInfo)) {
			return "";
		}
		return StringHelper.getStringValue(userInfo.get("name"));
	}

	public static Map<String, String> getMutexUserInfo(String dataId, String group, String entityKey) {
		// Try-with-resources closes the DataMutex. An IOException is logged and becomes an empty
		// map, which getMutexUserName reports as "".
		try(DataMutex dataMutex = DataMutex.create()) {
			return dataMutex.getLockInfo(dataId, group, entityKey);
		}catch (IOException e) {
			logger.warn("获取锁定用户信息用户信息报错",e);
		}
		return Collections.emptyMap();
	}
}
