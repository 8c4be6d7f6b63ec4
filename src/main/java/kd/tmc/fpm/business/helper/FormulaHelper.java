/*
 * Turns formula text and account hierarchies into Formula objects. Each Formula has a left value
 * naming the cell or account being computed, and a Deque of operands and operator symbols kept in
 * written order. Text input is stripped of SUM wrappers and brackets, then split on every plus or
 * minus. A Matcher collects the separators in the same order, so the symbol at index i sits
 * between operand i and operand i+1. Summary accounts become a plain chain of additions through
 * generateFormula, and formula accounts go through parseSubjectFormula, which carries a minus
 * before a round bracket into the signs inside it.
 * completeSettingFormulaBySystem prefers the template setting and falls back to the account member
 * through parseSubject.
 */
package kd.tmc.fpm.business.helper;

import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.member.AccountMember;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.spread.formula.Formula;
import kd.tmc.fpm.business.spread.formula.FormulaOperationVal;
import kd.tmc.fpm.business.spread.formula.FormulaOperatorSymbol;
import kd.tmc.fpm.business.spread.formula.IFormulaOperator;
import kd.tmc.fpm.business.spread.formula.enums.FormulaSymbolEnum;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Description 公式生成转换工具类
 */
public class FormulaHelper {
    private static final Log LOGGER = LogFactory.getLog(FormulaHelper.class);

    /**
     * @description  获取单一行公式, 如: sum([123]) + sum([456]) - [789]
     * @return kd.tmc.fpm.business.spread.formula.Formula
     **/
    public static Formula getFormula(String excelFormula, ReportData leftCalcVal) {
        Formula formula = new Formula();
        FormulaOperationVal leftOperationVal = new FormulaOperationVal();
        leftOperationVal.setName(leftCalcVal.getId().toString());
        formula.setLeftVal(leftOperationVal);

        Deque<IFormulaOperator> operator = new LinkedList<>();
        // Only upper-case SUM( is recognised. It is reduced to a bare opening bracket so that each
        // summed group is still marked by brackets below; e.g. SUM(x)+SUM(y)-z becomes (x)+(y)-z.
        excelFormula = excelFormula.replaceAll("SUM\\(", "\\(");
        String regEx = "[+\\-]";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(excelFormula);
        // A leading minus gives an empty first element, e.g. -x splits into an empty string and x,
        // while String.split drops trailing empty elements.
        String[] excelPostArr = p.split(excelFormula);
        List<String> symbolArr = new ArrayList<>(excelPostArr.length - 1);
        // find() is called at most once per operand, in order, so symbolArr.get(i) is the sign
        // between operand i and operand i+1.
        for (int count = 0; count < excelPostArr.length; count++) {
            if (m.find()) {
                symbolArr.add(m.group());
            }
        }
        for (int i = 0; i < excelPostArr.length; i++) {
            String excelPost = excelPostArr[i];
            // 当前公式科目ID未替换为有效数据，如：[32020]，直接跳过
            if (excelPost.matches("^(\\[)[0-9]+(])$")) {
                LOGGER.warn("ReportService getFormula warn, 当前公式科目ID未替换为有效数据，科目ID:{}", excelPost);
                skipUnresolvedId(operator, symbolArr, i);
                continue;
            }
            // (
            if (excelPost.contains("(")) {
                FormulaOperatorSymbol bracketLeft = new FormulaOperatorSymbol(FormulaSymbolEnum.BRACKET_LEFT);
                operator.add(bracketLeft);
            }
            String replaceId = excelPost.replaceAll("\\(", "").replaceAll("\\)", "");
            FormulaOperationVal rightVal = new FormulaOperationVal();
            // An empty piece, such as the one before a leading minus, is named -1, so -x yields
            // -1, minus, x.
            if (StringUtils.isEmpty(replaceId)) {
                rightVal.setName("-1");
            } else {
                rightVal.setName(replaceId);
            }
            operator.add(rightVal);
            // )
            if (excelPost.contains(")")) {
                FormulaOperatorSymbol bracketRight = new FormulaOperatorSymbol(FormulaSymbolEnum.BRACKET_RIGHT);
                operator.add(bracketRight);
            }
            if (i < symbolArr.size()) {
                FormulaOperatorSymbol addSymbol = new FormulaOperatorSymbol(FormulaSymbolEnum.getBySymbol(symbolArr.get(i)));
                operator.add(addSymbol);
            }
        }
        formula.setOperator(operator);
        return formula;
    }

    /**
     * @description  根据多段公式生成一个公式, 去除SUM及括号后按加减号拆分
     * @return kd.tmc.fpm.business.spread.formula.Formula
     **/
    public static Formula getFormula(List<String> excelFormulaList, ReportData leftCalcVal) {
        // Unlike the single-line variant, SUM( and every closing bracket are removed outright and
        // no bracket symbols are produced, so the result is a flat chain of operands and signs.
        Formula formula = new Formula();
        FormulaOperationVal leftOperationVal = new FormulaOperationVal();
        leftOperationVal.setName(leftCalcVal.getId().toString());
        formula.setLeftVal(leftOperationVal);

        Deque<IFormulaOperator> operator = new LinkedList<>();
        // Every segment appends to the same deque in list order, and no symbol is inserted between
        // the last operand of one segment and the first operand of the next.
        for (String excelFormula : excelFormulaList) {
            excelFormula = excelFormula.replaceAll("SUM\\(", "");
            excelFormula =  excelFormula.replaceAll("\\)", "");
            String regEx = "[+\\-]";
            Pattern p = Pattern.compile(regEx);
            Matcher m = p.matcher(excelFormula);
            String[] excelPostArr = p.split(excelFormula);
            List<String> symbolArr = new ArrayList<>(excelPostArr.length - 1);
            for (int count = 0; count < excelPostArr.length; count++) {
                if (m.find()) {
                    symbolArr.add(m.group());
                }
            }
            for (int i = 0; i < excelPostArr.length; i++) {
                String excelPost = excelPostArr[i];
                // 当前公式科目ID未替换为有效数据，如：[32020]，直接跳过
                if (excelPost.matches("^(\\[)[0-9]+(])$")) {
                    LOGGER.warn("ReportService getFormula warn, 当前公式科目ID未替换为有效数据，科目ID:{}", excelPost);
                    skipUnresolvedId(operator, symbolArr, i);
                    continue;
                }
                FormulaOperationVal rightVal = new FormulaOperationVal();
                // The operand keeps its text as is, including any square brackets or a leftover
                // opening bracket.
                rightVal.setName(excelPost);
                operator.add(rightVal);
                if (i < symbolArr.size()) {
                    FormulaOperatorSymbol addSymbol = new FormulaOperatorSymbol(FormulaSymbolEnum.getBySymbol(symbolArr.get(i)));
                    operator.add(addSymbol);
                }
            }
        }
        formula.setOperator(operator);
        return formula;
    }

    /**
     * The sign before the unresolved id at index i is replaced by the separator after it, so the
     * id counts as zero.
     */
    private static void skipUnresolvedId(Deque<IFormulaOperator> operator, List<String> symbolArr, int i) {
        if (i > 0 && operator.peekLast() instanceof FormulaOperatorSymbol) {
            operator.removeLast();
            if (i < symbolArr.size()) {
                operator.add(new FormulaOperatorSymbol(FormulaSymbolEnum.getBySymbol(symbolArr.get(i))));
            }
        }
    }

    /**
     *  根据科目方案生成基础公式
     * @param currentMember 科目成员
     */
    public static Formula parseSubject(AccountMember currentMember) {
        // When the input type is neither SUMMARY nor FORMULA, the Formula is returned with nothing
        // set on it.
        Formula resultFormula = new Formula();
        ReportInputType inputType = currentMember.getInputType();
        if (ReportInputType.SUMMARY == inputType) {
            List<DimMember> allChildMember = currentMember.getAllChildMember();
            // A summary account without descendants yields null rather than an empty formula.
            if (CollectionUtils.isEmpty(allChildMember)) {
                return null;
            }
            // Every leaf descendant is summed, whatever its depth; e.g. a level-2 leaf and the two
            // level-3 children of its level-2 sibling give a formula adding those three members.
            List<String> childMemberIds = allChildMember.stream().filter(DimMember::isLeaf)
                    .map(item -> item.getId().toString())
                    .collect(Collectors.toList());
            resultFormula = FormulaHelper.generateFormula(currentMember.getId().toString(), childMemberIds);
        } else if (ReportInputType.FORMULA == inputType) {
            resultFormula = parseSubjectFormula(currentMember.getId().toString(), currentMember.getFormula());
        }
        return resultFormula;
    }

    /**
     * 根据科目公式生成公式
     * @param formula [50301]+[50302]
     * @param leftVal 当前科目ID
     * @return [50301]+[50302] ===> 50301+50302
     */
    public static Formula parseSubjectFormula(String leftVal, String formula) {

        Formula resultFormula = new Formula();
        FormulaOperationVal leftOperationVal = new FormulaOperationVal();
        leftOperationVal.setName(leftVal);
        resultFormula.setLeftVal(leftOperationVal);

        Deque<IFormulaOperator> operator = new LinkedList<>();
        // Round brackets are removed from each id after splitting, and a minus before an opening
        // bracket flips the signs inside it, so [3]-([1]+[2]) becomes 3, minus, 1, minus, 2.
        String regEx = "[+\\-]";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(formula);
        String[] accountIdArr = p.split(formula);
        List<String> symbolArr = new ArrayList<>(accountIdArr.length -1);
        for (int count = 0; count < accountIdArr.length; count++) {
            if (m.find()) {
                symbolArr.add(m.group());
            }
        }
        Deque<Boolean> negatedStack = new LinkedList<>();
        boolean negated = false;
        for (int i = 0; i < accountIdArr.length; i++) {
            String accountId = accountIdArr[i];
            boolean minusBefore = i > 0 && "-".equals(symbolArr.get(i - 1));
            for (char c : accountId.toCharArray()) {
                if (c == '(') {
                    negatedStack.push(negated);
                    negated = negated != minusBefore;
                    minusBefore = false;
                } else if (c == ')') {
                    negated = !negatedStack.isEmpty() && negatedStack.pop();
                }
            }
            FormulaOperationVal rightVal = new FormulaOperationVal();
            rightVal.setName(accountId.replace("[","").replace("]","").replace("(","").replace(")",""));
            operator.add(rightVal);
            if (i < symbolArr.size()) {
                String symbol = symbolArr.get(i);
                if (negated) {
                    symbol = "-".equals(symbol) ? "+" : "-";
                }
                FormulaOperatorSymbol addSymbol = new FormulaOperatorSymbol(FormulaSymbolEnum.getBySymbol(symbol));
                operator.add(addSymbol);
            }
        }
        resultFormula.setOperator(operator);
        return resultFormula;
    }

    public static Formula getFormula(ReportData leftCalcVal, List<ReportData> dataValList) {
        List<String> rightValList = dataValList.stream().map(ReportData::getId).map(Object::toString).collect(Collectors.toList());
        return generateFormula(leftCalcVal.getId().toString(), rightValList);
    }

    // 生成加法公式
    public static Formula generateFormula(String leftVal, List<String> rightValList) {
        Formula formula = new Formula();
        FormulaOperationVal leftOperationVal = new FormulaOperationVal();
        leftOperationVal.setName(leftVal);
        formula.setLeftVal(leftOperationVal);

        Deque<IFormulaOperator> operator = new LinkedList<>();
        // Every operand is followed by a PLUS, and the trailing one is removed afterwards; e.g.
        // [a, null, b] gives a, +, b, with null entries skipped.
        for (String rightVal : rightValList) {
            if (rightVal == null) {
                continue;
            }
            FormulaOperationVal rightFormula = new FormulaOperationVal();
            rightFormula.setName(rightVal);
            operator.add(rightFormula);

            FormulaOperatorSymbol addSymbol = new FormulaOperatorSymbol(FormulaSymbolEnum.PLUS);
            operator.add(addSymbol);
        }
        // removeLast would throw NoSuchElementException on an empty deque, which happens when the
        // list is empty or all null; the formula then has no operators.
        if (CollectionUtils.isNotEmpty(operator)) {
            operator.removeLast();
        }
        formula.setOperator(operator);
        return formula;
    }

    /**
     * @return 如 [50301]+[50302] 返回 {"50301": PLUS, "50302": PLUS}
     */
    public static Map<String, FormulaSymbolEnum> getMapByFormula(String formula) {
        Map<String, FormulaSymbolEnum> formulaMap = new HashMap<>(8);
        // Each id takes the sign before it in parseSubjectFormula, which carries a minus before a
        // round bracket into the signs inside it; the first id takes PLUS. For [1]-([2]+[3]) the
        // ids get PLUS, MINUS and MINUS. A repeated id keeps only the sign of its last occurrence,
        // and a leading minus adds an empty-string key mapped to PLUS.
        FormulaSymbolEnum symbol = FormulaSymbolEnum.PLUS;
        for (IFormulaOperator operator : parseSubjectFormula("", formula).getOperator()) {
            if (operator instanceof FormulaOperatorSymbol) {
                symbol = ((FormulaOperatorSymbol) operator).getOpSymbol();
            } else {
                formulaMap.put(((FormulaOperationVal) operator).getName(), symbol);
            }
        }
        return formulaMap;
    }

    /**
     * @description 使用系统生成的公式模板补充公式值
     * @return kd.tmc.fpm.business.spread.formula.Formula
     **/
    public static Formula completeSettingFormulaBySystem(TemplateAccountSetting setting, Dimension subjectDim) {
        Formula resultFormula = new Formula();
        FormulaOperationVal leftOperationVal = new FormulaOperationVal();
        leftOperationVal.setName(setting.getAccountMemId().toString());
        resultFormula.setLeftVal(leftOperationVal);
        Deque<IFormulaOperator> operator = new LinkedList<>();
        ReportInputType inputType = setting.getInputType();
        if (inputType == ReportInputType.SUMMARY) {
            List<TemplateAccountSetting> children = setting.getChildren();
            // A summary setting without template children falls back to the account member's own
            // definition from the dimension, which may be null.
            if (CollectionUtils.isEmpty(children)) {
                AccountMember currentMember = subjectDim.getDimMemberById(setting.getAccountMemId(), AccountMember.class);
                return parseSubject(currentMember);
            }
            // Direct children are added in list order with a PLUS only between neighbours, e.g.
            // children 1, 2, 3 give 1, +, 2, +, 3.
            for (int i = 0; i < children.size(); i++) {
                TemplateAccountSetting childAcctSetting = children.get(i);
                FormulaOperationVal rightVal = new FormulaOperationVal();
                rightVal.setName(childAcctSetting.getAccountMemId().toString());
                operator.add(rightVal);
                if (i < setting.getChildren().size() - 1) {
                    FormulaOperatorSymbol addSymbol = new FormulaOperatorSymbol(FormulaSymbolEnum.PLUS);
                    operator.add(addSymbol);
                }
            }
            resultFormula.setOperator(operator);
        } else if (inputType == ReportInputType.FORMULA) {
            String formula = setting.getFormula();
            if (StringUtils.isEmpty(formula)) {
                AccountMember currentMember = subjectDim.getDimMemberById(setting.getAccountMemId(), AccountMember.class);
                return parseSubject(currentMember);
            }
            // Same parsing as parseSubjectFormula.
            return parseSubjectFormula(setting.getAccountMemId().toString(), formula);
        }else {
            // Other input types yield null here, whereas parseSubject returns an empty Formula for
            // them.
            return null;
        }
        return resultFormula;
    }

}
