/*
 * Represents a condition tree over step results and variables, and evaluates it against a
 * NameValue table. A tree is built either by the XMLDoc constructor, which reads operator and leaf
 * tags recursively through constantOrSubExpr, or by the set/add methods. Each node is an operator
 * node (unary, binary or relational) or a leaf (integer, literal text, variable reference or
 * step-qualified special name). evaluate() returns a boolean, and evaluateAsInteger and
 * evaluateAsString give values for relational comparisons, whose comparison type comes from
 * evaluatesAs. Evaluation can change a node: evaluatesAs may turn literal text into a variable
 * reference, and a flagged relational node may replace its operator. toString gives an infix form
 * and repr an XML-like form.
 */
package com.welbenex.jcl;

import com.welbenex.ebp.EBP;
import com.welbenex.ebp.XMLDoc;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Which of unary, binary, relational and specialName is non-null decides how evaluate treats the
 * node, checked in that order; a node with none of them evaluates to true.
 */
public class Expression {
  public enum UnaryOperator { NOT, NOTHING }
  public enum BinaryOperator { AND, OR }
  public enum RelationalOperator { EQ, NE, GT, GE, LT, LE }
  /**
   * TRUE and FALSE evaluate to 1 and 0 directly; the other names are resolved by looking up keys
   * such as "S1.P1.RC" in the variable table.
   */
  public enum SpecialNames { ABEND, RC, ABENDCC, RUN, TRUE, FALSE, STEPRC }

  // add a further expression that is combined by its own binary operator
  public void addExpressions(Expression exp) {
    // Entries are merged into this node's result after its own operator has been evaluated; the
    // first entry's operator decides whether they are ANDed or ORed in.
    expressions.add(exp);
  }

  /**
   * evaluatesAs never returns NULL; relational comparisons handle NULL the same way as BOOLEAN.
   */
  private enum CompareType { BOOLEAN, INTEGER, STRING, NULL };

  /**
   * Every field starts null, and the expressions list starts empty through its field initializer.
   */
  public Expression() {
    this.unary = null;
    this.binary = null;
    this.relational = null;
    this.name = null;
    this.stepName = null;
    this.procStepName = null;
    this.specialName = null;
    this.integerValue = null;
    this.quotedValue = null;
    this.variableName = null;
    this.leftExpr = null;
    this.rightExpr = null;
  }
  /**
   * Shallow copy: the child nodes and the expressions list are shared with the source, so adding
   * to one node's list also changes the other. The no-relational-operator flag is not copied and
   * stays false.
   */
  public Expression(Expression copy) {
    this.unary          = copy.unary;
    this.binary         = copy.binary;
    this.relational     = copy.relational;
    this.name           = copy.name;
    this.stepName       = copy.stepName;
    this.procStepName   = copy.procStepName;
    this.specialName    = copy.specialName;
    this.integerValue   = copy.integerValue;
    this.quotedValue    = copy.quotedValue;
    this.variableName   = copy.variableName;
    this.leftExpr       = copy.leftExpr;
    this.rightExpr      = copy.rightExpr;
    this.expressions    = copy.expressions;
  }
  public void set(UnaryOperator item) {
    this.unary = item;
  }
  public void set(BinaryOperator item) {
    this.binary = item;
  }
  public void set(RelationalOperator item) {
    this.relational = item;
  }
  public void set(Integer item) {
    this.integerValue = item;
  }
  /**
   * A leading '&' or '$' marks a variable reference and is dropped, so "&X" becomes variable "X".
   * Single-quoted text loses its first and last characters, so "'ABC'" becomes "ABC". Anything
   * else is stored as it stands. An empty string throws StringIndexOutOfBoundsException at
   * charAt(0).
   */
  public void set(String item) {
    if (item.charAt(0) == '&' || (item.charAt(0) == '$')) {
      this.variableName = item.substring(1);
    } else if (item.charAt(0) == '\'') {
      this.quotedValue = item.substring(1, item.length() - 1);
    } else {
      this.quotedValue = item;
    }
  }
  public void set(SpecialNames item) {
    this.specialName = item;
  }
  public void set(String item1, String item2, String item3) {
    this.name           = item1;
    this.stepName       = item2;
    this.procStepName   = item3;
  }
  /**
   * For example, (RC, "S1", "P1") makes evaluateAsInteger look up "S1.P1.RC".
   */
  public void set(SpecialNames item1, String item2, String item3) {
    this.specialName    = item1;
    this.stepName       = item2;
    this.procStepName   = item3;
  }
  public void set(Expression item1, Expression item2) {
    this.leftExpr = item1;
    this.rightExpr = item2;
  }
  public void setLeft(Expression item1) {
    this.leftExpr = item1;
  }
  public void setRight(Expression item1) {
    this.rightExpr = item1;
  }
  /**
   * Only the operator and the left operand are set; any right operand already present is kept.
   */
  public void add(BinaryOperator item1, Expression item2) {
    this.binary = item1;
    this.leftExpr = item2;
  }

  // check the type of the expression to see if it's a boolean, string, or integer
  public CompareType evaluatesAs(NameValue localVars, boolean breakOnUndleclaredParam) {
    if (unary != null || binary != null || relational != null) {
      return CompareType.BOOLEAN;
    }

    if (specialName != null || integerValue != null) {
      return CompareType.INTEGER;
    }

    // check if this string is a reference to a declared variable
    if(quotedValue != null && variableName == null && localVars.getJobType() != null
            && localVars.getJobType() == NameValue.JobType.JCS){
      NameValue nv = localVars.get(quotedValue);
      if(nv != null){
        variableName = quotedValue;
        quotedValue = null;
      } else if(breakOnUndleclaredParam) {
        // signal an undeclared parameter to the caller
        throw new IllegalArgumentException();
      }
    }

    // Text that parses as an int is compared numerically, so "42" and "-5" give INTEGER and "ABC"
    // gives STRING.
    if (quotedValue != null) {
      try {
        Integer.parseInt(this.quotedValue);
        return CompareType.INTEGER;
      } catch (NumberFormatException nfe) {
        return CompareType.STRING;
      }
    }

    if (variableName != null) {
      if (localVars != null) {
        NameValue nv = localVars.get(variableName);
        if (nv != null) {
          // A flagged node holds a variable whose value starts with an operator, such as "GE 8".
          // The number after it is parsed and stored on this node.
          if(isExpressionWithoutRelationOP) {
            return handleNoRelationOP(localVars);
          }
          if (nv.isBoolean()) {
            return CompareType.BOOLEAN;
          } else if (nv.isInteger()) {
            return CompareType.INTEGER;
          } else {
            return CompareType.STRING;
          }
        }
      }
      // An unknown variable, or a missing table, is compared as text.
      return CompareType.STRING;
    }

    // A node with nothing set is treated as an integer.
    return CompareType.INTEGER;
  }

  /**
   * Reads the variable's value, skips its first two characters (the relational
   * operator) and tries to parse the rest as an integer, which is then stored
   * as this expression's integer value.
   *
   * @param localVars
   * @return INTEGER if the value could be parsed, otherwise STRING
   */
  private CompareType handleNoRelationOP(NameValue localVars) {
    try{
      // "GT 4" becomes " 4" after dropping two characters and then "4" after trimming, which
      // stores 4. A null or one-character value makes substring throw, and the catch below turns
      // that into STRING.
      String valueString = Objects.toString(localVars.get(this.variableName).stringValue, "").substring(2).trim();
      int integerValue = Integer.parseInt(valueString);
      this.integerValue = integerValue;
      return CompareType.INTEGER;
    } catch (Exception e) {
      return CompareType.STRING;
    }
  }

  // for comparison convert the expression to an integer
  public Integer evaluateAsInteger(NameValue localVars) {
    if (integerValue != null) {
      return integerValue;
    }
    if (quotedValue != null) {
      try {
        return Integer.parseInt(quotedValue);
      } catch (NumberFormatException nfe) {
        return new Integer(0);
      }
    }
    // The stored int wins, then parsed string text; an unparseable string gives 0 through the
    // catch. A variable that is missing, or a null table, falls through to evaluate() at the end,
    // which gives 1 for a bare leaf with no extra expressions.
    if (variableName != null) {
      try {
        if (localVars != null) {
          NameValue found = localVars.get(variableName);
          if (found != null) {
            if (found.intValue != null) {
              return found.intValue;
            } else if (found.stringValue != null) {
              return Integer.parseInt(found.stringValue);
            } else if (found.idValue != null) {
              return 0;
            } else if (found.listValue != null) {
              return 0;
            } else {
              return 0;
            }
          }
        }
      } catch (NumberFormatException nfe) {
        return 0;
      }
    } else if (specialName != null) {
      // The key prefix is "S1." or "S1.P1."; procStepName is ignored when stepName is null.
      String nm = "";
      if (stepName != null) {
        nm += stepName + ".";
        if (procStepName != null) {
          nm += procStepName + ".";
        }
      }
      switch (specialName) {
        // ABEND gives 1 if an ABENDCC entry exists under the prefix, whatever its value.
        case ABEND:
          nm += "ABENDCC";
          NameValue nv = localVars.get(nm);
          if (nv == null) {
            return 0;
          } else {
            return 1;
          }
        case ABENDCC:
          nm += "ABENDCC";
          nv = localVars.get(nm);
          if (nv == null) {
            return 0;
          } else {
            return nv.intValue;
          }
        // A qualified lookup happens only when both step and procstep are set. Otherwise the plain
        // key "RC" is read, even when stepName alone is present.
        case RC:
          if (procStepName != null && stepName != null) {
            return testStepRC(nm, localVars);
          } else {
            nm = "RC";
            nv = localVars.get(nm);
            if (nv == null) {
              return 0;
            } else {
              return nv.intValue;
            }
          }
        // RUN gives 0 only when neither an RC nor an ABENDCC entry exists under the prefix.
        case RUN:
          if (localVars.get(nm + "RC") == null && localVars.get(nm + "ABENDCC") == null) {
            return 0;
          }
          return 1;
        case FALSE:
          return 0;
        case TRUE:
          return 1;
        case STEPRC:
          return testStepRC(nm, localVars);
        // Every current constant has its own case, so this branch is not reached.
        default:
          return -1;
      }
    }

    // Operator nodes and unset nodes map their boolean result to 1 or 0.
    if (evaluate(localVars)) {
      return new Integer(1);
    } else {
      return new Integer(0);
    }
  }

  /**
   * With prefix "S1.", reads "S1.RC" first and returns its intValue. If that is absent, reads
   * "S1.RUN", giving 0 for true and -1 for false. If both are absent, gives 0.
   */
  private Integer testStepRC(String nm, NameValue localVars) {
    String originalName = nm;
    nm += "RC";
    NameValue nv = localVars.get(nm);
    if (nv == null) {
      nm = originalName + "RUN";
      nv = localVars.get(nm);
      if (nv == null) {
        return 0;
      } else {
        return (nv.boolValue ? 0 : -1);
      }
    } else {
      return nv.intValue;
    }
  }

  // convert the expression to a string
  public String evaluateAsString(NameValue localVars) {
    if (integerValue != null) {
      return "" + integerValue;
    }
    if (quotedValue != null) {
      return quotedValue;
    }
    // A missing variable, or a null table, gives the empty string, while a found variable with no
    // value set gives null.
    if (variableName != null) {
      if (localVars != null) {
        NameValue found = localVars.get(variableName);
        if (found != null) {
          if (found.stringValue != null) {
            String current = found.stringValue;
            String previous;
            do {
              previous = current;
              // Text is expanded through localVars.replace again and again until two passes agree.
              // It returns null at once if replace yields null.
              current = localVars.replace(previous);
            } while (previous != null && current != null && !(previous.equals(current)));
            return current;
          } else if (found.intValue != null) {
            return "" + found.intValue;
          } else if (found.idValue != null) {
            return found.idValue;
          } else if (found.listValue != null) {
            return EBP.join(found.listValue, " ");
          } else if (found.boolValue != null) {
            return found.boolValue ? "TRUE" : "FALSE";
          }
          return null;
        }
      }
      return "";
    } else if (specialName != null) {
      // Special names have no string form here; comparing them as text compares this placeholder.
      return "???";
    }

    if (evaluate(localVars)) {
      return "TRUE";
    } else {
      return "FALSE";
    }
  }

  /**
   * The seed is true when the first entry's operator is AND, the identity for AND, and false
   * otherwise. For [AND a=true, OR b=false], that traces as true&&true, then true||false, giving
   * true. An empty list gives true. Entries without an operator leave the result unchanged.
   */
  private boolean evaluateAdditionalExpressions(NameValue localVars, List<Expression> expression) {
    if (expression.isEmpty()) {
      return true;
    }
    boolean result = expression.stream().findFirst().get().binary == BinaryOperator.AND;
    for (Expression exp : expression) {
      BinaryOperator binary = exp.binary;
      // The entry's operator is cleared while it is evaluated so that evaluate skips the binary
      // branch and evaluates the entry as a relational, special or leaf node. It is restored
      // straight afterwards.
      exp.binary = null;
      boolean expResult = exp.evaluate(localVars);
      exp.binary = binary;

      if (exp.binary == BinaryOperator.AND) {
        result = result && expResult;
      } else if (exp.binary == BinaryOperator.OR) {
        result = result || expResult;
      }
    }
    return result;
  }

  // Evaluate this expression using the given local variables
  public boolean evaluate(NameValue localVars) {
    boolean result = true;
    if (unary != null) {
      switch (unary) {
        case NOT:
          if (leftExpr == null) {
            // NOT without an operand negates this node's own integer value, so 0 gives true.
            result = evaluateAsInteger(localVars).intValue() == 0;
          } else {
            result = !leftExpr.evaluate(localVars);
          }
          break;

        case NOTHING:
          // NOTHING passes the operand through and needs leftExpr to be set.
          result = leftExpr.evaluate(localVars);
          break;
      }

    } else if (binary != null) {
      switch (binary) {
        case AND:
          // Short-circuits from left to right. The extra list is also consulted here, and again
          // after the switch.
          result = leftExpr.evaluate(localVars) && rightExpr.evaluate(localVars) && evaluateAdditionalExpressions(localVars, expressions);
          break;
        case OR:
          // The emptiness check is needed because an empty list yields true and would force the OR
          // true.
          result = leftExpr.evaluate(localVars) || rightExpr.evaluate(localVars) || (!expressions.isEmpty() && evaluateAdditionalExpressions(localVars, expressions));
          break;
      }

    } else if (relational != null) {
      result = evaluateRelationalExpression(localVars);
    } else if (specialName != null) {
      // A step-qualified name whose RUN entry is false evaluates to false before its value is
      // read.
      if(!checkIfStepHasRun(localVars)) {
        return false;
      }
      result = evaluateAsInteger(localVars) != 0;
    }

    if (!expressions.isEmpty()) {
      boolean expressionResult = evaluateAdditionalExpressions(localVars, expressions);

      // If the first entry has no operator, the merged list has no effect on the result.
      if (expressions.stream().findFirst().get().binary == BinaryOperator.AND) {
        result = result && expressionResult;
      } else if (expressions.stream().findFirst().get().binary == BinaryOperator.OR) {
        result = result || expressionResult;
      }
    }

    return result;
  }

  private boolean evaluateRelationalExpression(NameValue localVars) {
    boolean result = true;
    // For a flagged comparison with a variable on the right, the operator is taken from that
    // variable's value, for example "GE 8" gives GE. The right operand is then marked so
    // evaluatesAs parses the 8. The new operator replaces this.relational for good.
    if(isExpressionWithoutRelationOP && this.rightExpr.variableName != null) {
      this.relational = getRelationalFromExpr(localVars.get(this.rightExpr.variableName).stringValue);
      this.rightExpr.setHasNoRelationOP();
    }

    // Equal types are used as they are, any STRING side forces a text comparison, and otherwise
    // INTEGER is used. For example, literal "4" (INTEGER) against a text variable (STRING) is
    // compared as text.
    CompareType leftType = leftExpr.evaluatesAs(localVars, false);
    CompareType rightType = rightExpr.evaluatesAs(localVars, false);
    CompareType finalType;
    if (leftType == rightType) {
      finalType = leftType;
    } else if (leftType == CompareType.STRING || rightType == CompareType.STRING) {
      finalType = CompareType.STRING;
    } else if (leftType == CompareType.INTEGER || rightType == CompareType.INTEGER) {
      finalType = CompareType.INTEGER;
    } else {
      finalType = CompareType.BOOLEAN;
    }

    switch (relational) {
      case EQ:
        switch (finalType) {
          case BOOLEAN:
          case NULL:
            result = leftExpr.evaluate(localVars) == rightExpr.evaluate(localVars);
            break;

          case INTEGER:
            Integer leftExpResult = leftExpr.evaluateAsInteger(localVars);
            Integer rightExprResult = rightExpr.evaluateAsInteger(localVars);
            // Integer.equals compares values, not object identity.
            result = leftExpResult.equals(rightExprResult);
            break;

          case STRING:
            result = (leftExpr.evaluateAsString(localVars).equals(rightExpr.evaluateAsString(localVars)));
            break;
        }
        break;

      case NE:
        switch (finalType) {
          case BOOLEAN:
          case NULL:
            result = leftExpr.evaluate(localVars) != rightExpr.evaluate(localVars);
            break;

          case INTEGER:
            result = !leftExpr.evaluateAsInteger(localVars).equals(rightExpr.evaluateAsInteger(localVars));
            break;

          case STRING:
            result = !(leftExpr.evaluateAsString(localVars).equals(rightExpr.evaluateAsString(localVars)));
            break;
        }
        break;

      case GT:
        switch (finalType) {
          case BOOLEAN:
          case NULL:
            // For booleans, GT is true when the left side is true or the right side is false.
            result = (leftExpr.evaluate(localVars) ? true : !rightExpr.evaluate(localVars));
            break;

          case INTEGER:
            result = (leftExpr.evaluateAsInteger(localVars) > rightExpr.evaluateAsInteger(localVars));
            break;

          case STRING: {
            // Text comparison is lexicographic, so "10" against "9" compares '1' with '9' and GT
            // gives false.
            result = (leftExpr.evaluateAsString(localVars).compareTo(rightExpr.evaluateAsString(localVars)) > 0);
            break;
          }
        }
        break;

      case GE:
        switch (finalType) {
          case BOOLEAN:
          case NULL:
            // For booleans, GE gives the left side's value, and LE further down gives the right
            // side's.
            result = leftExpr.evaluate(localVars);
            break;
          case INTEGER:
            result = (leftExpr.evaluateAsInteger(localVars) >= rightExpr.evaluateAsInteger(localVars));
            break;

          case STRING:
            result = (leftExpr.evaluateAsString(localVars).compareTo(rightExpr.evaluateAsString(localVars)) >= 0);
            break;
        }
        break;

      case LT:
        switch (finalType) {
          case BOOLEAN:
          case NULL:
            // For booleans, LT is true only when the left side is false and the right side is
            // true.
            result = (leftExpr.evaluate(localVars) ? false : rightExpr.evaluate(localVars));
            break;

          case INTEGER:
            result = (leftExpr.evaluateAsInteger(localVars) < rightExpr.evaluateAsInteger(localVars));
            break;

          case STRING:
            result = (leftExpr.evaluateAsString(localVars).compareTo(rightExpr.evaluateAsString(localVars)) < 0);
            break;
        }
        break;

      case LE:
        switch (finalType) {
          case BOOLEAN:
          case NULL:
            result = (rightExpr.evaluate(localVars));
            break;

          case INTEGER:
            result = (leftExpr.evaluateAsInteger(localVars) <= rightExpr.evaluateAsInteger(localVars));
            break;

          case STRING:
            result = (leftExpr.evaluateAsString(localVars).compareTo(rightExpr.evaluateAsString(localVars)) <= 0);
        }
        break;
    }

    return result;
  }

  /**
   * A step counts as not run only when its "S1.P1.RUN" (or "S1.RUN") entry exists and is false. A
   * missing entry or no stepName gives true.
   */
  private boolean checkIfStepHasRun(NameValue localVars) {
    if(stepName != null){
      String checkName = "";
      checkName += this.stepName + ".";
      if(this.procStepName != null){ checkName += this.procStepName + "."; }
      NameValue nameValue = localVars.get(checkName + "RUN");
      if(nameValue != null && !nameValue.boolValue) {
        return false;
      }
    }
    return true;
  }

  /**
   * A null value keeps the current operator. Otherwise the trimmed text is matched by prefix, so
   * "LT 3" gives LT. Text with no known operator prefix throws IllegalArgumentException naming
   * this expression.
   */
  private RelationalOperator getRelationalFromExpr(String s) {
    if(s == null){
      return this.relational;
    }
    if (s.trim().startsWith(RelationalOperator.EQ.name())) {
      return RelationalOperator.EQ;
    } else if (s.trim().startsWith(RelationalOperator.NE.name())) {
      return RelationalOperator.NE;
    } else if (s.trim().startsWith(RelationalOperator.GT.name())) {
      return RelationalOperator.GT;
    } else if (s.trim().startsWith(RelationalOperator.GE.name())) {
      return RelationalOperator.GE;
    } else if (s.trim().startsWith(RelationalOperator.LT.name())) {
      return RelationalOperator.LT;
    } else if (s.trim().startsWith(RelationalOperator.LE.name())) {
      return RelationalOperator.LE;
    }
    throw new IllegalArgumentException("Missing relational operator for expression " + this.toString());
  }

  @Override
  public String toString() {
    String result = "";
    if (unary != null) {
      result = "(" + unary.name() + " " + leftExpr.toString() + ")";
    } else if (binary != null && relational != null) {
      result = binary.name() + " (" + leftExpr.toString() + " " + relational.name() + " " + rightExpr.toString() + ")";
    } else if (binary != null) {
      result = "(" + leftExpr.toString() + " " + binary.name() + " " + rightExpr.toString() + ")";
    } else if (relational != null) {
      result = "(" + leftExpr.toString() + " " + relational.name() + " " + rightExpr.toString() + ")";
    } else if (integerValue != null) {
      result = integerValue.toString();
    } else if (quotedValue != null) {
      result = quotedValue;
    }
    if (variableName != null) {
      result += variableName;
    }
    if (stepName != null) {
      result += stepName + ".";
    }
    if (procStepName != null) {
      result += procStepName + ".";
    }
    if (name != null) {
      result += name;
    }
    if (specialName != null) {
      if (name != null || variableName != null) {
        result += ".";
      }
      result += specialName.name();
    }
    return result;
  }

  /**
   * Emits the tag names that the XMLDoc constructor reads. NOTHING emits only its operand, and
   * special names appear as bare lowercase words such as "rc".
   */
  public String repr() {
    StringBuilder output = new StringBuilder();
    if (unary != null) {
      if(unary == UnaryOperator.NOT){
        output.append("<not>");
        output.append(leftExpr.repr());
        output.append("</not>");
      } else {
        output.append(leftExpr.repr());
      }
    } else if (binary != null) {
      output.append("<");
      output.append(binary.name().toLowerCase());
      output.append("><left>");
      output.append(leftExpr.repr());
      output.append("</left><right>");
      output.append(rightExpr.repr());
      output.append("</right></");
      output.append(binary.name().toLowerCase());
      output.append(">");
    } else if (relational != null) {
      output.append("<");
      output.append(relational.name().toLowerCase());
      output.append("><left>");
      output.append(leftExpr.repr());
      output.append("</left><right>");
      output.append(rightExpr.repr());
      output.append("</right></");
      output.append(relational.name().toLowerCase());
      output.append(">");
    } else if (integerValue != null) {
      output.append(integerValue.toString());
    } else if (quotedValue != null) {
      output.append(quotedValue);
    }
    if (variableName != null) {
      output.append("<variable>");
      output.append(variableName);
      output.append("</variable>");
    }
    if (stepName != null) {
      output.append("<step>");
      output.append(stepName);
      output.append("</step>");
    }
    if (procStepName != null) {
      output.append("<procstep>");
      output.append(procStepName);
      output.append("</procstep>");
    }
    if (name != null) {
      output.append("<name>");
      output.append(name);
      output.append("</name>");
    }
    if (specialName != null) {
      output.append(specialName.name().toLowerCase());
    }
    return output.toString();
  }

  /**
   * The next content is tried as text, then as an integer, and finally as a nested document parsed
   * recursively. Known words become special names; other text goes through set(String), so "&X"
   * becomes a variable.
   */
  private Expression constantOrSubExpr(XMLDoc subXmlDoc) {
    Expression exp = new Expression();
    String text = subXmlDoc.nextString();
    if (text == null) {
      Integer number = subXmlDoc.nextInteger();
      if (number == null) {
        exp = new Expression(subXmlDoc.nextXMLDoc());
      } else {
        exp.set(number);
      }
    } else if (text.equals("run")) {
      exp.set(SpecialNames.RUN);
    } else if (text.equals("abend")) {
      exp.set(SpecialNames.ABEND);
    } else if (text.equals("rc")) {
      exp.set(SpecialNames.RC);
    } else if (text.equals("abendcc")) {
      exp.set(SpecialNames.ABENDCC);
    } else if (text.equals("true")) {
      exp.set(SpecialNames.TRUE);
    } else if (text.equals("false")) {
      exp.set(SpecialNames.FALSE);
    } else {
      exp.set(text);
    }
    return exp;
  }

  /**
   * Tags are consumed in order until the document ends or yields no tag; a null document leaves an
   * empty node. A later operator tag overwrites an earlier one. An operator tag whose body is
   * missing keeps the operator without operands.
   */
  public Expression(XMLDoc xmlDoc) {
    if (xmlDoc == null) {
      return;
    }
    while (xmlDoc.hasNext()) {
      String nextTag = xmlDoc.nextTag();
      if (nextTag == null) {
        return;
      }
      if (nextTag.equals("not")) {
        this.unary = UnaryOperator.NOT;
        // The nested document that follows "not" is parsed as its single operand.
        this.leftExpr = new Expression(xmlDoc.nextXMLDoc());

      } else if (nextTag.equals("and") || nextTag.equals("or")) {
        this.binary = (nextTag.equals("and") ? BinaryOperator.AND : BinaryOperator.OR);
        XMLDoc subXmlDoc = xmlDoc.nextXMLDoc();
        if (subXmlDoc == null) {
          continue;
        }
        while (subXmlDoc.hasNext()) {
          nextTag = subXmlDoc.nextTag();
          if (nextTag.equals("left")) {
            this.leftExpr = constantOrSubExpr(subXmlDoc);

          } else if (nextTag.equals("right")) {
            this.rightExpr = constantOrSubExpr(subXmlDoc);

          }
        }

      } else if (nextTag.equals("variable")) {
        this.variableName = xmlDoc.nextString();

      } else if (nextTag.equals("step")) {
        this.stepName = xmlDoc.nextString();

      } else if (nextTag.equals("procstep")) {
        this.procStepName = xmlDoc.nextString();

      } else if (nextTag.equals("name")) {
        this.name = xmlDoc.nextString();

      } else if (nextTag.equals("eq")
              || nextTag.equals("ne")
              || nextTag.equals("gt")
              || nextTag.equals("ge")
              || nextTag.equals("lt")
              || nextTag.equals("le")) {
        if (nextTag.equals("eq")) {
          this.relational = RelationalOperator.EQ;
        } else if (nextTag.equals("ne")) {
          this.relational = RelationalOperator.NE;
        } else if (nextTag.equals("gt")) {
          this.relational = RelationalOperator.GT;
        } else if (nextTag.equals("ge")) {
          this.relational = RelationalOperator.GE;
        } else if (nextTag.equals("lt")) {
          this.relational = RelationalOperator.LT;
        } else if (nextTag.equals("le")) {
          this.relational = RelationalOperator.LE;
        }
        XMLDoc subXmlDoc = xmlDoc.nextXMLDoc();
        if (subXmlDoc == null) {
          continue;
        }
        while (subXmlDoc.hasNext()) {
          nextTag = subXmlDoc.nextTag();
          if (nextTag.equals("left")) {
            this.leftExpr = constantOrSubExpr(subXmlDoc);

          } else if (nextTag.equals("right")) {
            this.rightExpr = constantOrSubExpr(subXmlDoc);

          }
        }
      }
    }
  }

  public UnaryOperator unary;
  public BinaryOperator binary;
  public RelationalOperator relational;

  /**
   * Only toString and repr read this field; evaluation never uses it.
   */
  public String name;
  /**
   * Together these fields form the "step.procstep." prefix used for the RC, ABENDCC and RUN
   * lookups.
   */
  public String stepName;
  public String procStepName;

  public SpecialNames specialName;
  public Integer integerValue;
  /**
   * Literal text is stored without quotes, and a variable name without its '&' or '$'.
   */
  public String quotedValue;
  public String variableName;

  public Expression leftExpr;
  public Expression rightExpr;

  // Flat list of further expressions, each combined with the result by its own binary operator
  public List<Expression> expressions = new ArrayList<>();

  /**
   * Set by evaluateRelationalExpression on the right operand. It makes evaluatesAs parse the
   * number that follows the two-letter operator in the variable's value.
   */
  private boolean isExpressionWithoutRelationOP = false;
  public void setHasNoRelationOP() {
    this.isExpressionWithoutRelationOP = true;
  }
}
