/*
 * Builds financial asset cards from opening lease contracts: generate has the inherited
 * getFinCardDynamicObject create the cards, then matches each card to its contract by real card
 * id, fills value and depreciation fields from that contract, and finally copies payment item
 * amounts onto the cards. setOriginalValue reads realcard, assetbook, assetcat and bizperiod_id,
 * so it has to run after the cards are created. Cards whose real card id has no contract in the
 * map are left untouched.
 */
package kd.fi.fa.business.cardgenerate.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.fi.fa.business.calc.DynamicObjectWrapper;
import kd.fi.fa.business.calc.FinCardCalc;
import kd.fi.fa.business.calc.IObjWrapper;
import kd.fi.fa.business.finbd.policy.AssetPolicyEntryModel;
import kd.fi.fa.business.finbd.policy.AssetPolicyHelper;

/**
 * 从期初租赁合同生成财务卡片生成器
 */
public class InitLeaseContractToFinCardGenerate extends AbstractFinCardGenerate {

	/**
	 * 生成新卡片
	 *
	 * @param srcBills         起始单据
	 * @param assetBooksMap    组织与资产账簿数组的映射
	 * @param cardMetaType     新卡元数据
	 * @param cardMetaBillType 新卡表头元数据
	 * @param cardTagId        实物卡片表ID
	 * @param orginCardMap     财务卡片与实物卡片的映射
	 */
	@Override
	protected List<DynamicObject> generate(List<DynamicObject> srcBills,
										   Map<Object, DynamicObject[]> assetBooksMap,
										   MainEntityType cardMetaType,
										   DynamicObjectType cardMetaBillType,
										   Long cardTagId,
										   Map<Object, Object> orginCardMap) {

		List<DynamicObject> finCardList = this.getFinCardDynamicObject(srcBills, assetBooksMap, cardMetaType, cardMetaBillType, cardTagId, orginCardMap);

		// The returned map is keyed by real card id, which is how setOriginalValue finds each
		// card's contract.
		Map<Long, DynamicObject> oriValMap = LeaseContractToFinCardGenerate.getOriginalVal(srcBills);

		this.setOriginalValue(finCardList, oriValMap);

		LeaseContractToFinCardGenerate.setPaymentItemAmountToFinCards(finCardList, srcBills);

		return finCardList;
	}


	/**
	 * 根据租赁合同设置原值及折旧相关字段
	 */
	private void setOriginalValue(List<DynamicObject> finCardList, Map<Long, DynamicObject> oriValMap) {
		for (DynamicObject finCard : finCardList) {
			// Every card must already reference a real card; a null realcard here throws a
			// NullPointerException.
			long realCardId = finCard.getDynamicObject("realcard").getLong("id");
			if (oriValMap.containsKey(realCardId)) {
				DynamicObject contract = oriValMap.get(realCardId);

				LeaseContractToFinCardGenerate.setLeaseAmount(finCard, contract);
				//设置原值
				BigDecimal originalVal = contract.getBigDecimal("leaseassets");

				this.setValToCard(finCard, "originalval", originalVal);
				//预计使用期间数
				long preUsingAmount = contract.getLong("depremonths");
				this.setValToCard(finCard, "preusingamount", preUsingAmount);

				//设置财务入账日期 如果启用期间 为0 则设置账务日期否则设置系统切换日期
				if (finCard.getLong("bizperiod_id") == 0L) {
					this.setValToCard(finCard, "finaccountdate", contract.getDate("accountdate"));
				} else {
					this.setValToCard(finCard, "finaccountdate", contract.getDate("sysswitchdate"));
				}

				//根据折旧系统、资产类别长编码确定残值率
				DynamicObject assetBook = finCard.getDynamicObject("assetbook");
				long depReSys = assetBook.getDynamicObject("depresystem").getLong("id");
				DynamicObject finAssetCat = finCard.getDynamicObject("assetcat");
				// The policy entry is found by depreciation system id and asset category long
				// number; if none exists, preresidualval is not set.
				AssetPolicyEntryModel policyEntryModel = AssetPolicyHelper.getAssetPolicyEntryModelById(depReSys, finAssetCat.getString("longnumber"));
				if (policyEntryModel != null) {
					BigDecimal netResidualValRate = policyEntryModel.getResidualValueRate();
					//获取币别金额精度
					DynamicObject currency = assetBook.getDynamicObject("basecurrency");
					// The rate is a percentage: for example, 10000 × 5 = 50000, divided by 100 at
					// four decimals with half-up rounding gives 500.0000, then scaled to an
					// amtprecision of 2 gives 500.00.
					int precision = currency.getInt("amtprecision");
					//净残值总额=原值*净残值率
					this.setValToCard(finCard, "preresidualval", originalVal.multiply(netResidualValRate).divide(new BigDecimal(100), 4, RoundingMode.HALF_UP).setScale(precision, RoundingMode.HALF_UP));
				}

				//设置累计折旧金额
				BigDecimal assetsAccumDep = contract.getBigDecimal("assetsaccumdepre");
				this.setValToCard(finCard, "accumdepre", assetsAccumDep);

				//设置已折旧期间数
				long hasDepReMonths = contract.getLong("hasdepremonths");
				this.setValToCard(finCard, "depredamount", hasDepReMonths);

				//本年累计折旧
				BigDecimal assetsAddUpYearDepRe = contract.getBigDecimal("assetsaddupyeardepre");
				this.setValToCard(finCard, "addupyeardepre", assetsAddUpYearDepRe);

				//计算净值和净额
				IObjWrapper objWrapper = new DynamicObjectWrapper(finCard);
				this.setValToCard(finCard, "networth", FinCardCalc.setNetWorth(objWrapper));
				this.setValToCard(finCard, "netamount", FinCardCalc.setNetAmount(objWrapper));

				//根据合同折旧类型设置折旧方法
				setDepreMethodByContractDepreType(finCard,contract.getString("depretype"));

				// The used-month count is reset to 0 on every card that matched a contract.
				finCard.set("usemonth", 0L);

			}
		}
	}
}
